/*
 * Shows a DVR's camera frames on a phone canvas, with a spinner while connecting. Each frame is
 * downloaded over HTTP Basic auth, and the canvas reads channel alarm flags from a comment segment
 * inside the frame. It also drives an on-screen menu for picking a channel or setting the DVR's
 * clock. download stores the host and credentials that open and net_timesetting reuse, so a time
 * setting only reaches a DVR after a download has run. The menu and alarm state sits in package
 * fields that paint draws, keyPressed and image_alarm change, and the tests read.
 */
package WelsaVia.src;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class WaitCanvas extends Canvas {
    /**
     * showmenu_case 0 draws the connecting spinner and 2 adds a reconnect note over the frame;
     * root_menu_case below 0 hides the menu, sub_menu_case 0 shows the channel list, and
     * alarm_change_channel is -1 when no alarm is on.
     */
    int count,showmenu_case,root_menu_case,sub_menu_case,alarm_change_channel;
    /**
     * channel_page and item_hilight_case pick channel page*5+item, so pages 0..3 cover channels
     * 0..19.
     */
    int menu_hilight_case,item_hilight_case,channel_page,login_times,downjpg_size;
    /**
     * active stays true while an alarm lasts, so image_alarm reports only its start; imgxy_init
     * fixes the image position after the first frame.
     */
    boolean stop_press,active,imgxy_init;
    byte[] read_hex;
    private Image img;
    private int img_x,img_y;
    private Timer timer,time_timer;
    private String host,base64str;
    private static final String[] ROOT_MENU = {"Channel","Time Setting"};
    private static final String B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    // Turns the waiting mark every 100 ms until the first frame comes.
    synchronized void startTimer() {
        // Cancelling any earlier timer first means a second start never leaves two animation
        // timers running.
        stopTimer();
        timer = new Timer();
        timer.schedule(new AnimationTask(this), 0, 100);
    }
    synchronized void stopTimer() {
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
    }

    // Base64 of the string's bytes, for HTTP Basic auth.
    String encode(String s) {
        byte b[] = s.getBytes();
        StringBuffer sb = new StringBuffer();
        // Each pass packs up to three bytes into a 24-bit n and writes four 6-bit digits; with r =
        // b.length-i bytes left, digits j<=r are real and the rest are '='. For "admin:1234" (10
        // bytes) the last pass has r=1, giving two digits and "==".
        for(int i = 0; i < b.length; i += 3) {
            int n = (b[i]&0xff)<<16;
            if(i+1<b.length) n |= (b[i+1]&0xff)<<8;
            if(i+2<b.length) n |= b[i+2]&0xff;
            for(int j = 0; j < 4; j++) {
                sb.append(j<=b.length-i ? B64.charAt((n>>(18-6*j))&63) : '=');
            }
        }
        return sb.toString();
    }

    private HttpConnection open(String url) throws Exception {
        HttpConnection hc = (HttpConnection)Connector.open(url);
        // base64str is whatever the latest download stored, so open must not run before one.
        hc.setRequestProperty("Authorization","Basic "+base64str);
        return hc;
    }

    // One frame from the DVR, or null when Cancel was pressed or the DVR did not answer 200.
    Image download(String url,String base64) {
        if(stop_press) return null;
        // The url must contain /cgi-bin/: indexOf would give -1 and substring would throw here,
        // outside the try.
        host = url.substring(0,url.indexOf("/cgi-bin/"));
        base64str = base64;
        HttpConnection hc = null;
        InputStream is = null;
        try {
            hc = open(url);
            // Any status but 200, such as 401 for a wrong password, gives null without reading the
            // body.
            if(hc.getResponseCode()!=HttpConnection.HTTP_OK) return null;
            is = hc.openInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte buf[] = new byte[2048];
            for(int n; (n = is.read(buf)) > 0; ) baos.write(buf,0,n);
            // The raw bytes are kept so image_alarm can read the comment segment from them.
            read_hex = baos.toByteArray();
            downjpg_size = read_hex.length;
            // Data that is not a decodable image makes createImage throw, which ends in the null
            // below.
            return Image.createImage(read_hex,0,downjpg_size);
        } catch (Exception ex) {
            return null;
        } finally {
            try {
                if(is!=null) is.close();
                if(hc!=null) hc.close();
            } catch (Exception ex) {
            }
        }
    }

    void image_initial(Image image) {
        img = image;
        // Only the first frame is centred and later frames are drawn at the same corner; a 176x144
        // frame on a 240x320 screen lands at (32, 88).
        if(!imgxy_init) {
            img_x = (getWidth()-image.getWidth())/2;
            img_y = (getHeight()-image.getHeight())/2;
            imgxy_init = true;
        }
    }

    // The frame starts FF D8 FF FE, a 2-byte length, then '0' or '1' per channel.
    // Returns 1 when an alarm begins, after moving the view to its channel.
    int image_alarm(byte[] hex) {
        int ch = -1;
        // Bytes 2 and 3 must be the FF FE comment marker; any other segment there, such as FF E0,
        // counts as no alarm.
        if(hex!=null && hex.length>6 && hex[2]==(byte)0xFF && hex[3]==(byte)0xFE) {
            // The length field counts its own two bytes, so 0x000A leaves 8 flags at bytes 6..13;
            // the loop also stops at the end of the array.
            int len = ((hex[4]&0xff)<<8|(hex[5]&0xff))-2;
            for(int i = 0; i < len && 6+i < hex.length; i++) {
                // The lowest channel marked '1' wins.
                if(hex[6+i]=='1') {
                    ch = i;
                    break;
                }
            }
        }
        // A frame with no flag set ends any alarm, so the next flagged frame starts a new one.
        if(ch<0) {
            active = false;
            alarm_change_channel = -1;
            return 0;
        }
        // While an alarm lasts, later frames return 0 and keep the first channel even if the flags
        // change.
        if(active) return 0;
        active = true;
        alarm_change_channel = ch;
        // Channel 7 gives page 1 and highlight 2, the same page*5+item layout the channel menu
        // uses.
        channel_page = ch/5;
        item_hilight_case = ch%5;
        login_times = 0;
        return 1;
    }

    // Sets the DVR's clock to the phone's.
    void net_timesetting() {
        Calendar c = Calendar.getInstance();
        int f[] = {Calendar.YEAR,Calendar.MONTH,Calendar.DAY_OF_MONTH,Calendar.HOUR_OF_DAY,Calendar.MINUTE,Calendar.SECOND};
        StringBuffer t = new StringBuffer();
        for(int i = 0; i < f.length; i++) {
            // Calendar.MONTH counts from 0, so January becomes 01; each field is padded to two
            // digits, giving yyyyMMddHHmmss.
            int v = c.get(f[i]) + (i==1 ? 1 : 0);
            if(v<10) t.append('0');
            t.append(v);
        }
        try {
            // getResponseCode is what sends the request; its answer and any error are ignored.
            HttpConnection hc = open(host+"/cgi-bin/net_time.cgi?time="+t);
            hc.getResponseCode();
            hc.close();
        } catch (Exception ex) {
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(0);
        g.fillRect(0,0,w,h);
        g.setColor(0xFFFFFF);
        if(showmenu_case==0) {
            // A 60-degree wedge whose start angle falls 10 degrees per step of count, so the wedge
            // turns as count grows.
            g.fillArc(w/2-20,h/2-40,40,40,360-count*10,60);
            g.drawString("Connecting...",w/2,h/2+10,Graphics.TOP|Graphics.HCENTER);
            return;
        }
        if(img!=null) g.drawImage(img,img_x,img_y,Graphics.TOP|Graphics.LEFT);
        if(showmenu_case==2) g.drawString("Reconnecting...",w/2,h/2,Graphics.TOP|Graphics.HCENTER);
        if(alarm_change_channel>=0) {
            g.setColor(0xFF0000);
            g.drawString("ALARM CH "+(alarm_change_channel+1),0,h,Graphics.BOTTOM|Graphics.LEFT);
        }
        if(root_menu_case>=0) {
            String items[] = ROOT_MENU;
            int hilight = menu_hilight_case;
            if(sub_menu_case==0) {
                items = new String[5];
                // Page 2 lists CH 11 to CH 15.
                for(int i = 0; i < 5; i++) items[i] = "CH "+(channel_page*5+i+1);
                hilight = item_hilight_case;
            }
            int fh = g.getFont().getHeight();
            for(int i = 0; i < items.length; i++) {
                g.setColor(i==hilight ? 0x0000C0 : 0x404040);
                g.fillRect(0,i*fh,w/2,fh);
                g.setColor(0xFFFFFF);
                g.drawString(items[i],2,i*fh,Graphics.TOP|Graphics.LEFT);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        // Keys do nothing while the menu is hidden.
        if(root_menu_case<0) return;
        int action = getGameAction(keyCode);
        boolean channels = sub_menu_case==0;
        if(action==UP || action==DOWN) {
            int step = action==UP ? -1 : 1;
            // Adding 5 (or 2 below) before % keeps the result non-negative, so UP from item 0
            // wraps to 4.
            if(channels) item_hilight_case = (item_hilight_case+step+5)%5;
            else menu_hilight_case = (menu_hilight_case+step+2)%2;
        } else if(channels && (action==LEFT || action==RIGHT)) {
            // Four pages of five channels; LEFT adds 3, which is -1 modulo 4.
            channel_page = (channel_page+(action==LEFT ? 3 : 1))%4;
        } else if(action==FIRE) {
            // Item 0 of the root menu, Channel, opens the channel list; any other FIRE closes the
            // menu.
            if(!channels && menu_hilight_case==0) {
                sub_menu_case = 0;
            } else {
                root_menu_case = -1;
                sub_menu_case = -1;
                if(channels) {
                    // The chosen channel stays in channel_page and item_hilight_case; from page 0,
                    // item 0, the keys FIRE RIGHT RIGHT DOWN FIRE pick 2*5+1 = 11.
                    login_times = 0;
                } else {
                    // The time setting runs on its own timer, created once and reused, so the HTTP
                    // call stays off the key handler's thread.
                    if(time_timer==null) time_timer = new Timer();
                    time_timer.schedule(new NetTimeSettingTask(this),0);
                }
            }
        }
        repaint();
    }
}
