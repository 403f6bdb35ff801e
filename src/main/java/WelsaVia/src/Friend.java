/*
 * Keeps five strings for one connection entry and stores them in a RecordStore record as five
 * consecutive writeUTF values. addone appends a new record, modify overwrites an existing record
 * ID, and read decodes a record in the same order back into the fields. Each method returns 1 on
 * success and 0 if any exception occurs, so callers only ever see a success flag.
 */
package WelsaVia.src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

class Friend{
    /**
     * The order name, ip, port, id, password must stay identical in addone, modify and read,
     * because the record holds no field tags.
     */
    public String name_text,ip_text,port_text,id_text,passwd_text;
    public Friend() {
	}
    public Friend(String name,String ip,String port,String id,String pass){
        this.name_text=name;
        this.ip_text=ip;
        this.port_text=port;
        this.id_text=id;
        this.passwd_text=pass;
    }
    /**
     * The ID that addRecord returns is dropped, so a caller finds the new record only by scanning
     * IDs. A null field makes writeUTF throw, which returns 0 before anything is stored.
     */
    public int addone(RecordStore store){
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(name_text);
            dos.writeUTF(ip_text);
            dos.writeUTF(port_text);
            dos.writeUTF(id_text);
            dos.writeUTF(passwd_text);
            byte data[] = baos.toByteArray();
            store.addRecord(data, 0, data.length);
            baos.close();
            dos.close();
            return 1;
	    } catch (Exception ex) {
            return 0;
        } 
    }
    /**
     * curr_id must name an existing record; setRecord on a deleted or unknown ID throws, and 0 is
     * returned.
     */
    public int modify(int curr_id,RecordStore store){
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(name_text);
            dos.writeUTF(ip_text);
            dos.writeUTF(port_text);
            dos.writeUTF(id_text);
            dos.writeUTF(passwd_text);
            byte data[] = baos.toByteArray();
            store.setRecord(curr_id,data, 0, data.length);
            baos.close();
            dos.close();
            return 1;
	    } catch (Exception ex) {
            return 0;
        } 
    }
    /**
     * A deleted or unknown ID makes getRecord throw and yields 0, which the list screen uses to
     * label gaps. The fields are assigned one by one, so a failure partway leaves earlier fields
     * already replaced.
     */
    public int read(RecordStore rs,int record_id){
        try {
            byte data[] = rs.getRecord(record_id);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            name_text = dis.readUTF();
            ip_text = dis.readUTF();
            port_text = dis.readUTF();
            id_text = dis.readUTF();
            passwd_text = dis.readUTF();
            return 1;
        } catch (Exception ex) {
            return 0;
        }
    }
}
