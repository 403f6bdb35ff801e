package WelsaVia.src;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

// The MIDlet runs once in the headless emulator; the job tests follow a user's session in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WelsaViaTest {
    static WelsaVia_2 midlet;
    static Display display;
    static Dvr dvr;
    static ArrayList<Process> processes = new ArrayList<>();

    // The DVR stand-in of stubs/ on a free loopback port; its request lines are kept in log.
    static class Dvr {
        final int port;
        final CopyOnWriteArrayList<String> log = new CopyOnWriteArrayList<>();

        Dvr(String... alarms) throws Exception {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            ArrayList<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                    "stubs/Dvr.java", "" + port, "admin", "123456"));
            command.addAll(Arrays.asList(alarms));
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            processes.add(process);
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            out.readLine();
            new Thread(() -> out.lines().forEach(log::add)).start();
        }

        int count(String part) {
            // count("") counts every logged request.
            return (int) log.stream().filter(line -> line.contains(part)).count();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        dvr = new Dvr();
        // Records live in memory, so each run starts with an empty store.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "WelsaVia.src.WelsaVia_2"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof WelsaVia_2);
        midlet = (WelsaVia_2) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        // The first screen is the record list.
        waitFor(() -> display.getCurrent() instanceof List);
    }

    @AfterClass
    public static void stop() {
        processes.forEach(Process::destroy);
    }

    static void waitFor(Callable<Boolean> state) throws Exception {
        // Checks every 20 ms and fails once 10 s pass without the state.
        for (long end = System.currentTimeMillis() + 10000; !state.call(); Thread.sleep(20)) {
            assertTrue("state not reached in 10 s", System.currentTimeMillis() < end);
        }
    }

    static Object field(String name) throws Exception {
        // Reads a private field of the running MIDlet, such as a Command, the canvas wc or the
        // record store.
        Field field = WelsaVia_2.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(midlet);
    }

    // Presses the command on the current screen and waits for a screen of the class next.
    static void press(String command, Class<?> next) throws Exception {
        // Calls commandAction directly with the current screen as the source.
        midlet.commandAction((Command) field(command), display.getCurrent());
        waitFor(() -> next.isInstance(display.getCurrent()));
    }

    static List list() {
        return (List) display.getCurrent();
    }

    static ArrayList<String> items() {
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < list().size(); i++) items.add(list().getString(i));
        return items;
    }

    static void edit(String... values) {
        Form editor = (Form) display.getCurrent();
        // Fields fill in order: name, host, port, account, password; fields given no value keep
        // what they had.
        for (int i = 0; i < values.length; i++) ((TextField) editor.get(i)).setString(values[i]);
    }

    static void select(int index) {
        list().setSelectedIndex(index, true);
    }

    static WaitCanvas login(int index) throws Exception {
        select(index);
        press("loginCmd", WaitCanvas.class);
        WaitCanvas canvas = (WaitCanvas) display.getCurrent();
        // showmenu_case 1 means the canvas has left the connecting spinner.
        waitFor(() -> canvas.showmenu_case == 1);
        return canvas;
    }

    // Cancel, then wait until the frame that was on its way has come and the stand-in is quiet.
    static void cancel(Dvr to) throws Exception {
        press("cancelCMD", List.class);
        waitFor(() -> {
            // Counts the log, waits 300 ms and compares; a frame still in flight grows the log, so
            // waitFor tries again until it stops.
            int before = to.count("");
            Thread.sleep(300);
            return before == to.count("");
        });
    }

    // Logs in to the first record, presses Menu, then the keys of these game actions.
    static WaitCanvas menu(int... actions) throws Exception {
        WaitCanvas canvas = login(0);
        press("menuCMD", WaitCanvas.class);
        // getKeyCode turns each game action into a key code that keyPressed maps back with
        // getGameAction.
        for (int action : actions) canvas.keyPressed(canvas.getKeyCode(action));
        return canvas;
    }

    @Test
    public void rulesEncodePadsToWholeQuads() {
        WaitCanvas canvas = new WaitCanvas();
        // 12, 10 and 11 bytes give no padding, two '=' and one '='.
        assertEquals("YWRtaW46MTIzNDU2", canvas.encode("admin:123456"));
        assertEquals("YWRtaW46MTIzNA==", canvas.encode("admin:1234"));
        assertEquals("YWRtaW46MTIzNDU=", canvas.encode("admin:12345"));
    }

    @Test
    public void rulesImageAlarmBeginsLastsAndEnds() {
        WaitCanvas canvas = new WaitCanvas();
        canvas.login_times = 3;
        // Byte 3 is E0, not the FE comment marker, so the '1' bytes are no alarm flags.
        byte[] plain = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, '1', '1'};
        assertEquals(0, canvas.image_alarm(plain));
        assertEquals(-1, canvas.alarm_change_channel);
        // Length 10 leaves eight flags; the '1' at index 13 is channel 7, on page 1 as item 2.
        byte[] frame = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xFE, 0, 10, '0', '0', '0', '0', '0', '0', '0', '1', (byte) 0xFF};
        assertEquals(1, canvas.image_alarm(frame));
        assertEquals(7, canvas.alarm_change_channel);
        assertEquals(1, canvas.channel_page);
        assertEquals(2, canvas.item_hilight_case);
        assertEquals(0, canvas.login_times);
        // The same frame again: the alarm lasts, so no new start.
        assertEquals(0, canvas.image_alarm(frame));
        frame[13] = '0';
        // Clearing the flag ends the alarm, and setting it again below starts a new one.
        assertEquals(0, canvas.image_alarm(frame));
        assertFalse(canvas.active);
        assertEquals(-1, canvas.alarm_change_channel);
        frame[13] = '1';
        assertEquals(1, canvas.image_alarm(frame));
    }

    @Test
    public void rulesDownloadGivesNullForWrongPasswordOrCancel() throws Exception {
        WaitCanvas canvas = new WaitCanvas();
        String url = "http://127.0.0.1:" + dvr.port + "/cgi-bin/net_jpeg.cgi?ch=4";
        assertNull(canvas.download(url, canvas.encode("admin:wrong")));
        assertEquals(1, dvr.count("ch=4 401"));
        canvas.stop_press = true;
        // With stop_press set, download returns before connecting; the sleep gives any log line
        // time to arrive before checking that none came.
        assertNull(canvas.download(url, canvas.encode("admin:123456")));
        Thread.sleep(300);
        assertEquals(0, dvr.count("ch=4 200"));
    }

    @Test
    public void test01StartListsNoRecord() {
        // An empty store lists No Record and then the free space.
        assertEquals("No Record", items().get(0));
        assertTrue(items().get(1).startsWith("SizeAvailable : "));
    }

    @Test
    public void test02AddTwice() throws Exception {
        press("addRecordCmd", Form.class);
        edit("Cam", "127.0.0.1", "" + dvr.port);
        press("okCmd", List.class);
        press("addRecordCmd", Form.class);
        // Gate gets the wrong password, which test06 relies on.
        edit("Gate", "127.0.0.1", "" + dvr.port, "admin", "wrong");
        press("okCmd", List.class);
        assertEquals(Arrays.asList("1:Cam", "2:Gate"), items().subList(0, 2));
    }

    @Test
    public void test03Modify() throws Exception {
        select(1);
        press("setRecordCmd", Form.class);
        // Modify opens with the stored values, the password in field 4.
        assertEquals("wrong", ((TextField) ((Form) display.getCurrent()).get(4)).getString());
        edit("Yard");
        press("okCmd", List.class);
        assertEquals(Arrays.asList("1:Cam", "2:Yard"), items().subList(0, 2));
    }

    @Test
    public void test04BackStoresNothing() throws Exception {
        press("addRecordCmd", Form.class);
        edit("Door");
        press("backCmd", List.class);
        // Still the two records and the size line.
        assertEquals(3, items().size());
    }

    @Test
    public void test05LoginShowsFrames() throws Exception {
        login(0);
        assertTrue(dvr.count("ch=0 200") > 0);
        cancel(dvr);
    }

    @Test
    public void test06WrongPasswordBringsListBack() throws Exception {
        // The canvas is held in the MIDlet's wc field, so its stop_press can be read after the
        // list returns.
        WaitCanvas canvas = (WaitCanvas) field("wc");
        select(1);
        press("loginCmd", List.class);
        // The 401 sets stop_press and brings the list back.
        waitFor(() -> dvr.count("ch=0 401") > 0 && canvas.stop_press && display.getCurrent() instanceof List);
    }

    // Threads inside WaitCanvas.download now: one download loop has at most one.
    static long downloading() {
        // Counts threads whose stack has a WaitCanvas.download frame.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.toString().contains("WaitCanvas.download("))).count();
    }

    @Test
    public void test07CancelStopsRequests() throws Exception {
        login(0);
        press("cancelCMD", List.class);
        // Logging in again right after Cancel must not leave the old download loop running beside
        // the new one.
        login(0);
        Thread.sleep(200);
        // Checks 50 times over about half a second.
        for (int i = 0; i < 50; i++, Thread.sleep(10)) assertTrue("a second download loop", downloading() < 2);
        cancel(dvr);
        assertTrue(display.getCurrent() instanceof List);
        int requests = dvr.count("");
        // After Cancel, no request may arrive for a second.
        Thread.sleep(1000);
        assertEquals(requests, dvr.count(""));
    }

    @Test
    public void test08MenuPicksChannelOnPage2() throws Exception {
        // From page 0, item 0: FIRE opens the channel list, RIGHT twice goes to page 2, DOWN to
        // item 1, and FIRE picks 2*5+1 = 11.
        WaitCanvas canvas = menu(Canvas.FIRE, Canvas.RIGHT, Canvas.RIGHT, Canvas.DOWN, Canvas.FIRE);
        // FIRE on a channel closes the menu.
        assertEquals(-1, canvas.root_menu_case);
        // More than one frame of channel 11 shows the view stays on it.
        waitFor(() -> dvr.count("ch=11 200") > 1);
        cancel(dvr);
    }

    @Test
    public void test09TimeSettingSetsDvrClock() throws Exception {
        // DOWN moves to Time Setting and FIRE sends the phone's clock.
        menu(Canvas.DOWN, Canvas.FIRE);
        waitFor(() -> dvr.count("net_time.cgi?time=") == 1);
        String line = dvr.log.stream().filter(l -> l.contains("net_time")).findFirst().get();
        assertTrue(line.endsWith(" 200"));
        // A log line is URI, space, status, so the time lies between '=' and the first space.
        LocalDateTime set = LocalDateTime.parse(line.substring(line.indexOf('=') + 1, line.indexOf(' ')),
                DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        // The set time must be within 5 s of now.
        assertTrue(Duration.between(set, LocalDateTime.now()).abs().getSeconds() < 5);
        cancel(dvr);
    }

    @Test
    public void test10AlarmMovesViewToItsChannel() throws Exception {
        Dvr alarmed = new Dvr("12");
        press("addRecordCmd", Form.class);
        edit("Shop", "127.0.0.1", "" + alarmed.port);
        press("okCmd", List.class);
        // Shop is the third record.
        WaitCanvas canvas = login(2);
        waitFor(() -> alarmed.count("ch=12 200") > 1);
        assertEquals(12, canvas.alarm_change_channel);
        // Channel 12 is page 2, item 2, shown as ALARM CH 13.
        assertEquals(2, canvas.channel_page);
        assertEquals(2, canvas.item_hilight_case);
        assertTrue(canvas.active);
        cancel(alarmed);
    }

    @Test
    public void test11Delete() throws Exception {
        select(0);
        press("deleteRecordCmd", List.class);
        // The deleted record's line stays, marked Deleted., and the others keep their numbers.
        assertEquals(Arrays.asList("1:Deleted.", "2:Yard", "3:Shop"), items().subList(0, 3));
    }

    @Test
    public void test12Exit() throws Exception {
        RecordStore store = (RecordStore) field("store");
        // Exit closes the record store and returns the emulator to its launcher.
        press("exitCmd", List.class);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        try {
            // A closed store throws RecordStoreNotOpenException here.
            store.getNumRecords();
            fail("record store still open");
        } catch (RecordStoreNotOpenException expected) {
        }
    }
}
