/*
 * Keeps connection entries in a record store, shows them in a list, and edits them through one
 * shared form whose mode is set by Add or Modify. On Login the chosen entry is copied into the
 * form's text fields, and a background thread builds a URL and a credential string from those
 * fields and passes them to wc.download. Each successful download starts a new thread through
 * image_repeat, giving a repeating fetch loop. Cancel sets wc.stop_press, and a failed first
 * download returns to the list. The text fields, cmd_mode, currentRecordID and dThread are state
 * shared between the command handler and the download thread.
 */
package WelsaVia.src;

import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class WelsaVia_2 extends MIDlet implements CommandListener,Runnable{
    private Display display;
    private Command exitCmd,cancelCMD,loginCmd,menuCMD,qualityCMD,okCmd,backCmd;
    final static int MODE_ADD=1;
    final static int MODE_SET=2;
    private List storeList;
    private Form editor;
    private RecordStore store;
    private Command addRecordCmd, deleteRecordCmd, setRecordCmd;
    /**
     * Set from the list's selected index plus one; this relies on showRecords giving one row per
     * record ID starting at ID 1.
     */
    private int currentRecordID = 0;
    /**
     * Always the thread started most recently; run compares itself to this, so every earlier
     * thread returns after its download.
     */
    private Thread dThread;
    private WaitCanvas wc;
    private Timer img_timer;
    private TextField NAME_text,ID_text,PASSWD_text,IP_text,PORT_text;
    /**
     * Built only on a pass where wc.login_times is zero or less, then reused on every later pass
     * of the loop.
     */
    private String url1,base64str;
    private Player player;
    private VolumeControl vControl;
    /**
     * MODE_ADD or MODE_SET, chosen by the last Add or Modify command; OK reads it to decide
     * between appending and overwriting.
     */
    private int cmd_mode,firstapp_size;

    public WelsaVia_2() {
	    display = Display.getDisplay(this);
        // Open up the record store
        try {
	        // The second argument creates the store if it does not exist yet.
	        store = RecordStore.openRecordStore("RecordStore",true);
        }catch (RecordStoreException rse) {
	    }
        // Load in the bark sound
        try {
            InputStream is = getClass().getResourceAsStream("/WelsaVia/res/bark.wav");
            // If any step here throws, the remaining steps are skipped and player or vControl
            // stays unset; the later start and close calls sit inside catch-all blocks.
            player = Manager.createPlayer(is, "audio/x-wav");
            player.realize();
            vControl = (VolumeControl) player.getControl("VolumeControl");
            vControl.setLevel(100);
	    } catch (Exception ex) {
	    }

        editor = new Form("Edit Data");
        storeList = new List("Existing Record",List.IMPLICIT);
        exitCmd = new Command("Exit", Command.EXIT, 1);
        loginCmd = new Command("Login", Command.SCREEN, 2);
        addRecordCmd = new Command("Add", Command.SCREEN, 3);
        setRecordCmd = new Command("Modify", Command.SCREEN, 4);
        deleteRecordCmd = new Command("Delete", Command.SCREEN, 5);
        backCmd  = new Command("Back", Command.BACK, 1);
        okCmd  = new Command("OK", Command.OK, 2);
        cancelCMD  = new Command("Cancel", Command.CANCEL, 1);
        menuCMD  = new Command("Menu", Command.SCREEN, 2);
        NAME_text = new TextField ("NAME:","",24,TextField.ANY);
        IP_text = new TextField ("IP:","",24,TextField.ANY);
        PORT_text = new TextField ("PORT:","",24,TextField.NUMERIC);
        ID_text = new TextField ("ACCOUNT:","",24,TextField.ANY);
        PASSWD_text = new TextField ("PASSWORD:","",24,TextField.PASSWORD);

        storeList.addCommand(exitCmd);
        storeList.addCommand(loginCmd);
        storeList.addCommand(addRecordCmd);
        storeList.addCommand(deleteRecordCmd);
        storeList.addCommand(setRecordCmd);
        storeList.setCommandListener(this);

        editor.append(NAME_text);
        editor.append(IP_text);
        editor.append(PORT_text);
        editor.append(ID_text);
        editor.append(PASSWD_text);
        editor.addCommand(okCmd);
        editor.addCommand(backCmd);
        editor.setCommandListener(this);

        wc = new WaitCanvas();
        wc.addCommand(cancelCMD);
        wc.addCommand(menuCMD);
        wc.setCommandListener(this);
        // login_times starts at 0, so the first run pass builds url1 and base64str.
        wc.root_menu_case=-1;
        wc.sub_menu_case=-1;
        wc.alarm_change_channel=-1;
        wc.menu_hilight_case=0;
        wc.item_hilight_case=0;
        wc.channel_page=0;
        wc.login_times=0;
    }

    // Show Record from store list.
    void showRecords(RecordStore recordStore) {
        storeList.deleteAll();
        try {
            if(recordStore.getNumRecords()<=0) {
                storeList.append("No Record", null);
                storeList.append("SizeAvailable : "+String.valueOf(store.getSizeAvailable()), null);
		        return;
	        }
            // Every ID from 1 up to getNextRecordID()-1 is visited, deleted ones included, so list
            // index i always maps to record ID i+1. For example, with IDs 1 to 3 and ID 2 deleted,
            // the rows are "1:name", "2:Deleted." and "3:name", and selecting index 2 gives ID 3.
            for(int id = 1; id < recordStore.getNextRecordID(); id++) {
                Friend friend = new Friend();
                if(friend.read(store,id)==1){
                    storeList.append(Integer.toString(id)+":"+friend.name_text, null);
                    }
                else {
                   storeList.append(Integer.toString(id)+":"+"Deleted.", null);
                }
            }
            // This size row takes the last index; selecting it maps to an ID with no record, so
            // read fails and Delete, Modify and Login do nothing.
            storeList.append("SizeAvailable : "+String.valueOf(store.getSizeAvailable()), null);
        } catch (RecordStoreException rse) {
        } 
    }

    // Start the MIDlet by setting the current display
    public void startApp() {
        // With showmenu_case at 0, a failed first download in run sends the user back to the list
        // instead of retrying.
        wc.showmenu_case = 0;
        showRecords(store); 
        display.setCurrent(storeList);
    }

    public void pauseApp() {
    }

    // Destroy must cleanup everything
    public void destroyApp(boolean unconditional) {
        try {
            store.closeRecordStore();
	    } catch (RecordStoreException rse) {
        }
        try {
            // Any exception here, including one from an unset player, is ignored so that
            // destroyApp can still return.
            player.close();
        } catch (Exception ex) {
        }
    }

    // Respond to commands, including exit
    public void commandAction(Command c, Displayable s) {
        if (c == exitCmd){
            destroyApp(false);
            notifyDestroyed();
        }else if (c == addRecordCmd){
            cmd_mode=MODE_ADD;
            // Add pre-fills the form with default values; nothing is stored until OK.
            NAME_text.setString("DVR");
			IP_text.setString("0.0.0.0");
            PORT_text.setString("80");
            ID_text.setString("admin");
            PASSWD_text.setString("123456");
            display.setCurrent(editor);
        }else if (c == deleteRecordCmd) {
            try{
                if(store.getNumRecords()>=1) {
                    currentRecordID = storeList.getSelectedIndex() + 1;
                    Friend friend = new Friend();
                    // Reading first confirms that the selected row is a live record, so "Deleted."
                    // rows and the size row are skipped without an error.
                    if(friend.read(store,currentRecordID)==1) {
                        store.deleteRecord(currentRecordID);
                        showRecords(store);
                    }
                }
            } catch (RecordStoreException rse) {
            }
        }else if (c == setRecordCmd){
            // cmd_mode is set even when no record loads; the form is then not shown, so OK cannot
            // act on it.
            cmd_mode=MODE_SET;
            try{
                if(store.getNumRecords()>=1){
                    currentRecordID = storeList.getSelectedIndex() + 1;
                    Friend friend = new Friend();
                    if(friend.read(store,currentRecordID)==1) {
                        NAME_text.setString(friend.name_text);
                        IP_text.setString(friend.ip_text);
                        PORT_text.setString(friend.port_text);
                        ID_text.setString(friend.id_text);
                        PASSWD_text.setString(friend.passwd_text);
                        display.setCurrent(editor);
                    }
                }
            } catch (RecordStoreException rse) {
            }
        }else if (c == loginCmd){
            try{
                if(store.getNumRecords()>=1){
                    currentRecordID = storeList.getSelectedIndex() + 1;
                    Friend friend = new Friend();
                    if(friend.read(store,currentRecordID)==1){
                        // The record is copied into the text fields because run builds its URL and
                        // credentials from them, not from the Friend object.
                        NAME_text.setString(friend.name_text);
                        IP_text.setString(friend.ip_text);
                        PORT_text.setString(friend.port_text);
                        ID_text.setString(friend.id_text);
                        PASSWD_text.setString(friend.passwd_text);
                        // Resetting login_times makes the new thread rebuild url1 and base64str
                        // for this entry.
                        wc.login_times=0;
                        wc.stop_press=false;
                        wc.active=false;
                        wc.startTimer();
                        display.setCurrent(wc);
                        // Replacing dThread makes any loop still running from an earlier Login
                        // fail its thread check and return.
                        dThread = new Thread(this);
                        dThread.start();
                    }
                }
            } catch (RecordStoreException rse) {
            }
        }else if (c == okCmd){
            String name = NAME_text.getString();
            String ip = IP_text.getString();
            String port = PORT_text.getString();
            String id = ID_text.getString();
            String pass = PASSWD_text.getString();
            int rep=0;
            if(cmd_mode==MODE_ADD) {
                Friend friend = new Friend(name,ip,port,id,pass);
                rep=friend.addone(store);
            }else if(cmd_mode==MODE_SET) {
                Friend friend = new Friend(name,ip,port,id,pass);
                // currentRecordID still holds the ID chosen by the last Modify, Delete or Login.
                rep=friend.modify(currentRecordID,store);
            }
            // On failure the alert is shown and the editor follows, so the typed values remain for
            // another try.
            if(rep!=1) {
                display.setCurrent(new Alert("Edit Data","Not saved.",null,AlertType.ERROR),editor);
                return;
            }
            showRecords(store);
            display.setCurrent(storeList);
        }else if (c == backCmd) {
            display.setCurrent(storeList);
        }else if (c == cancelCMD) {
            wc.showmenu_case = 0;
            wc.root_menu_case=-1;
            wc.sub_menu_case=-1;
            // stop_press makes a thread that is mid-download return without touching the screen.
            wc.stop_press=true;
            wc.imgxy_init=false;
            wc.stopTimer();
            showRecords(store);
            display.setCurrent(storeList);
        }else if (c == menuCMD) {
            // Acts only once showmenu_case is at least 1, which run sets after the first image has
            // been received.
            if(wc.showmenu_case>=1){
                wc.root_menu_case=0;
                wc.menu_hilight_case=0;
                wc.item_hilight_case=0;
                wc.sub_menu_case=-1;
                wc.repaint();
            }
        }
    }

    public void image_repeat(){
        // Each call starts a new thread and makes it the current dThread, so only one loop keeps
        // running.
        dThread = new Thread(this);
        dThread.start();
    }
    public void run(){
        try{
            if(wc.login_times<=0){
                // The channel number is channel_page*5 + item_hilight_case; for example, page 1
                // with item 2 gives ch=7.
                url1 = "http://"+IP_text.getString()+":"+PORT_text.getString()+"/cgi-bin/net_jpeg.cgi?ch="+String.valueOf(wc.channel_page*5+wc.item_hilight_case);
                base64str = wc.encode(ID_text.getString()+":"+PASSWD_text.getString());                    
                wc.login_times++;
            }
            Image download_img = wc.download(url1,base64str);
            // read_hex is captured right after download, before the thread check, and then passed
            // to image_alarm.
            byte[] run_hex = wc.read_hex;
            // A loop that Cancel stopped, or that a later Login replaced, ends here.
            if(wc.stop_press || dThread!=Thread.currentThread()) return;
            if(download_img!=null){
                wc.stopTimer();
                wc.image_initial(download_img);
                // A return value of 1 from image_alarm starts the sound, set to loop 10 times; any
                // player error is ignored.
                if(wc.image_alarm(run_hex)==1){
                    try{
                        player.setLoopCount(10); 
                        player.start();
                    }catch(Exception ex){
                    }
                }
                wc.showmenu_case=1;
                // A repaint is requested only when downjpg_size is at least 4096 (2048*2).
                if(wc.downjpg_size>=2048*2){
                    wc.repaint();
                }
                image_repeat();
            }else{
                if(!wc.stop_press){
                    // Case 0 means no image has arrived yet, so the list is shown again. Cases 1
                    // and 2 keep the loop alive: the state becomes 2, the screen is repainted and
                    // another fetch starts.
                    switch(wc.showmenu_case){
              	        case 0:
              	            wc.showmenu_case = 0;
              	            wc.root_menu_case=-1;
              	            wc.sub_menu_case=-1;
              	            wc.stop_press=true;
              	            wc.imgxy_init=false;
              	            wc.stopTimer();
              	            showRecords(store);
                            display.setCurrent(storeList);
              	        break;
              	        case 1:
              	        case 2:
                  	        wc.showmenu_case=2;
                  	        wc.repaint();
                  	        image_repeat();
              	      	break;
                    }
                }
            }
        }catch(Exception e){
        }
    }
}
