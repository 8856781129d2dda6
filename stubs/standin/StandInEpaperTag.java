// Stand-in for an NFC e-paper tag and for Android's NFC service, which Robolectric lacks:
// it answers the command set of shared/tag-protocol.md and hands out a real android.nfc.Tag.
package standin;

import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StandInEpaperTag extends INfcTag.Default {
    static final byte[] DONE={0,0};

    public byte[] pages=new byte[64];
    public int panelType=-1;
    public ByteArrayOutputStream[] planes={new ByteArrayOutputStream(),new ByteArrayOutputStream()};
    public List<byte[]> frames=new ArrayList<>();
    public int timeout;
    public int writes;
    int plane;
    int busyPolls=-1;   // -1: not refreshing
    boolean takenAway;

    public Tag getTag(){
        Bundle extras=new Bundle();
        extras.putShort(NfcA.EXTRA_SAK,(short) 0);
        extras.putByteArray(NfcA.EXTRA_ATQA,new byte[]{0x44,0});
        return new Tag(new byte[]{1,2,3,4,5,6,7},new int[]{TagTechnology.NFC_A},new Bundle[]{extras},1,0,this);
    }

    public void takeAway(){
        takenAway=true;
    }

    /**
     * Ignores both arguments and fails only after takeAway(); Android's service fails when the tag
     * has left the field.
     */
    @Override
    public int connect(int serviceHandle,int technology){
        return takenAway?ErrorCodes.ERROR_CONNECT:ErrorCodes.SUCCESS;
    }

    @Override
    public int setTimeout(int technology,int timeout){
        this.timeout=timeout;
        return ErrorCodes.SUCCESS;
    }

    @Override
    public int getMaxTransceiveLength(int technology){
        return 253;
    }

    @Override
    public boolean isTagUpToDate(long cookie){
        return true;
    }

    @Override
    public TransceiveResult transceive(int serviceHandle,byte[] data,boolean raw){
        if (takenAway) {
            return new TransceiveResult(TransceiveResult.RESULT_TAGLOST,null);
        }
        byte[] answer=data.length>253?null:answer(data);
        if (answer==null) {
            return new TransceiveResult(TransceiveResult.RESULT_FAILURE,null);
        }
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS,answer);
    }

    byte[] answer(byte[] data){
        int n=data.length;
        if (n==2&&data[0]==0x30&&data[1]>=0&&data[1]<=12) {
            return Arrays.copyOfRange(pages,data[1]*4,data[1]*4+16);
        }
        if (n==6&&data[0]==(byte) 0xA2&&data[1]>=0&&data[1]<=15) {
            System.arraycopy(data,2,pages,data[1]*4,4);
            writes++;
            return new byte[]{0x0A};
        }
        if (n>=2&&data[0]==(byte) 0xCD) {
            return panel(data);
        }
        if (n>=3&&data[0]==(byte) 0xFF&&data[1]==(byte) 0xFE) {
            return frame(data);
        }
        return null;
    }

    byte[] panel(byte[] data){
        int n=data.length;
        if (data[1]==0x00&&n==3) {
            panelType=data[2]&0xFF;
            return DONE;
        }
        if (data[1]==0x08&&n>=3&&(data[2]&0xFF)==n-3) {
            planes[plane].write(data,3,n-3);
            return DONE;
        }
        if (n!=2||data[1]<0x01||data[1]>0x0C||data[1]==0x08) {
            return null;
        }
        switch (data[1]) {
            case 0x01:
                panelType=-1;
                planes[0].reset();
                planes[1].reset();
                break;
            case 0x07:
                plane=0;
                break;
            case 0x09:
                plane=1;
                break;
            case 0x0A:
                busyPolls=3;
                break;
            case 0x0B:
                if (busyPolls>0) {
                    busyPolls--;
                    break;
                }
                busyPolls=-1;
                return new byte[]{(byte) 0xFF,0};
        }
        return DONE;
    }

    byte[] frame(byte[] data){
        int n=data.length;
        boolean refreshing=busyPolls>=0;
        if (data[2]==(byte) 0xEE) {
            return n!=3?null:new byte[]{(byte) 0xFF,refreshing?(byte) 1:(byte) 0xEE};
        }
        boolean lengthsMatch;
        if (data[2]==0x00||data[2]==(byte) 0xFC||data[2]==(byte) 0xFD) {
            lengthsMatch=n>=4&&(data[3]&0xFF)==n-4;
        } else if (data[2]==0x01&&n>=5) {
            int second=4+(data[3]&0xFF);
            lengthsMatch=second<n&&(data[second]&0xFF)==n-second-1;
        } else {
            return null;
        }
        if (!lengthsMatch||refreshing) {
            return new byte[]{(byte) 0xFF,1};
        }
        frames.add(data);
        return new byte[]{(byte) 0xFF,0};
    }
}
