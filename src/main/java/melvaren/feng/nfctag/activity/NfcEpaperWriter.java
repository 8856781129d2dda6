/*
 * Drives an NFC-A e-paper tag: it converts an Android Bitmap into one-bit-per-pixel planes and
 * streams them to the tag as a fixed sequence of 0xCD-prefixed commands. connect must run first,
 * because it stores the tag that sendImage and the 0xFF 0xFE data commands use. sendImage picks
 * one of two transfer routines and maps their outcome to 1 or 0. Both routines fill the shared
 * blackPlane and redPlane buffers and then slice them into packets. Both also update progress,
 * which getProgress reads.
 */
package melvaren.feng.nfctag.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.nfc.tech.NfcA;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Arrays;

/**
 * Instance state is per transfer: the plane buffers and progress are overwritten on every send, so
 * one instance should drive only one transfer at a time.
 */
public class NfcEpaperWriter {
    /**
     * Ranges from 0 to 100 while sending, and is set to -1 after a failed sendImage.
     */
    public int progress;
    /**
     * Set only by connect; every method that uses this field instead of a parameter depends on
     * connect having run.
     */
    NfcA tag;

    /**
     * The five arrays below are indexed by mode 0..8. For each mode, heightByMode × widthByMode/8
     * equals packetCount × (packetSize−3), so the packets cover the packed plane exactly. For
     * example, mode 3 gives 300 × 50 = 15000 = 150 × 100.
     */
    int[] widthByMode;
    int[] heightByMode;
    byte[] packetSize;
    int[] packetCount;
    byte[] modeParam;

    /**
     * Each plane holds 8 horizontal pixels per byte, packed row-major.
     */
    byte[] blackPlane;
    byte[] redPlane;
    int[] modeType;
    public NfcEpaperWriter(){
        progress=0;
        // 58080 bytes fits the largest mode: 880/8 × 528 = 110 × 528.
        blackPlane=new byte[58080];
        redPlane=new byte[58080];
        widthByMode=new int[]{200,128,128,400,800,880,176,128,200};
        heightByMode=new int[]{200,250,296,300,480,528,264,296,200};
        packetSize=new byte[]{103,103,67,103,103,113,124,67,103};
        packetCount=new int[]{50,40,74,150,480,528,48,74,50};
        modeParam=new byte[]{0,1,2,3,4,5,6,7,8};
        // 0: single plane, 1: black and red planes
        modeType=new int[]{0,0,0,0,              0,0,0,1,1};
    }


    /**
     * Returns 1 if the connection opens and -1 on IOException; it also resets progress.
     */
    public int connect(NfcA Tag){      //-1: failed  1: connected
        tag=Tag;
        progress=0;
        try {
            tag.connect();
            // Every transceive on this tag times out after 1000 ms.
            tag.setTimeout(1*1000);
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }
    public int getProgress(){
        return progress;
    }
    /**
     * Returns 1 on success. It returns 0 on a failed status or an IOException, and also sets
     * progress to -1. Mode 8 skips sendConfigBlock and uses the separate two-plane sequence; every
     * other mode rewrites the config pages first.
     */
    public int sendImage(int mode, Bitmap bitmap){
        boolean successful = false;
        try{

            progress=0;
            if(mode==8){
                successful=sendTwoPlaneFrame(tag,mode,bitmap);
            }else {
                sendConfigBlock(tag);
                successful = sendFrame(tag, mode, bitmap);
            }
            if (successful) {
                return 1;
            }else {
                progress=-1;

            }
        }catch (IOException e) {
            e.printStackTrace();
            progress=-1; return 0;
        }
        progress=-1; return 0;
    }

    /**
     * Each 0x30 command returns 16 bytes, so three reads fill the 48-byte readBlock with pages 4
     * through 15.
     */
    public void sendConfigBlock(NfcA nfcA) throws IOException {
        byte[] readBlock=new byte[48]; byte[] readTemp;
        try {readTemp=nfcA.transceive(new byte[]{0x30,0x04});
            System.arraycopy(readTemp,0,readBlock,0,16);

            readTemp=nfcA.transceive(new byte[]{0x30,0x08});
            System.arraycopy(readTemp,0,readBlock,16,16);

            readTemp=nfcA.transceive(new byte[]{0x30,0x0C});
            System.arraycopy(readTemp,0,readBlock,32,16);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        // The expected content is the three bytes 3, 0, 0xFE followed by 45 zero bytes. The
        // comparison spans all 48 bytes.
        byte[] block0to2=Arrays.copyOf(new byte[]{3,0,(byte) 0xFE},48);
        if(!Arrays.equals(block0to2,readBlock)) {
            // When the pages differ, 11 four-byte writes cover pages 4 to 14, which is the first
            // 44 bytes of block0to2.
            for (int i=0;i<11;i++) {
                try {nfcA.transceive(new byte[]{(byte) 0xA2,(byte)(4+i),block0to2[i*4],block0to2[i*4+1],block0to2[i*4+2],block0to2[i*4+3]});
                } catch (IOException e) {e.printStackTrace(); throw e;}
            }
        }
    }

    /**
     * Runs commands 0xCD 0x01 through 0x0C in a fixed order. After each command the reply must be
     * 0x00 0x00, otherwise the method stops with false. An IOException is caught here and also
     * yields false.
     */
    public boolean sendFrame(NfcA nfcA,int mode, Bitmap bitmap){
        try {
            // The reply is read at indices 0 and 1, so a reply shorter than two bytes would throw
            // ArrayIndexOutOfBoundsException, which is not caught.
            byte[] readTemp = nfcA.transceive(new byte[]{(byte) 0xCD, 0x01});
            if (readTemp[0] != 0 || readTemp[1] != 0) {
                return false;
            }


            // Only this command carries the mode byte, taken from modeParam, which maps each mode
            // to its own index.
            readTemp = nfcA.transceive(new byte[]{(byte) 0xCD, 0x00, modeParam[mode]});
            if (readTemp[0] != 0 || readTemp[1] != 0) {
                return false;
            }

            SystemClock.sleep(50);


            readTemp = nfcA.transceive(new byte[]{(byte) 0xCD, 0x02});
            if (readTemp[0] != 0 || readTemp[1] != 0) {
                return false;
            }


            SystemClock.sleep(20);
            readTemp = nfcA.transceive(new byte[]{(byte) 0xCD, 0x03});
            if (readTemp[0] != 0 || readTemp[1] != 0) {return false;}


            SystemClock.sleep(20);
            readTemp = nfcA.transceive(new byte[]{(byte) 0xCD, 0x04});
            if (readTemp[0] != 0 || readTemp[1] != 0) {
                return false;
            }


            SystemClock.sleep(20);
            readTemp = nfcA.transceive(new byte[]{(byte) 0xCD, 0x05});
            if (readTemp[0] != 0 || readTemp[1] != 0) {return false;}


            SystemClock.sleep(20);
            readTemp = nfcA.transceive(new byte[]{(byte) 0xCD, 0x06});
            if (readTemp[0] != 0 || readTemp[1] != 0) {
                return false;
            }


            SystemClock.sleep(100);


            // The dithered copy is used only as the red-plane source.
            Bitmap mybmp=dither(bitmap);


            // Both arrays have width × height of the input bitmap, which equals the pixel count
            // after a 270° rotation.
            int[] pixels_black=new int[bitmap.getWidth()*bitmap.getHeight()];
            int[] pixels_red=new int[mybmp.getWidth()*mybmp.getHeight()];
            // Modes 1, 2, 6 and 7 rotate the input by 270°, so the caller supplies a landscape
            // image. In mode 1, for example, a 250×128 input becomes a 128×250 portrait image that
            // matches widthByMode and heightByMode.
            if(mode==1||mode==2||mode==6||mode==7) {
                if (bitmap == null) {
                    return false;
                }
                int bw = bitmap.getWidth();
                int bh = bitmap.getHeight();
                //rotate
                Matrix matrix = new Matrix();
                matrix.setRotate(270);
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bw, bh, matrix, false);
                Bitmap rotatedDithered = Bitmap.createBitmap(mybmp, 0, 0, bw, bh, matrix, false);

                rotatedBitmap.getPixels(pixels_black,0,rotatedBitmap.getWidth(),0,0,rotatedBitmap.getWidth(),rotatedBitmap.getHeight());
                rotatedDithered.getPixels(pixels_red,0,rotatedBitmap.getWidth(),0,0,rotatedBitmap.getWidth(),rotatedBitmap.getHeight());
            }
            else{
                bitmap.getPixels(pixels_black,0,bitmap.getWidth(),0,0,bitmap.getWidth(),bitmap.getHeight());
                bitmap.getPixels(pixels_red,0,bitmap.getWidth(),0,0,bitmap.getWidth(),bitmap.getHeight());
            }

            //set pixels
            if (modeType[mode] == 0) {
                // Mode 1 hardcodes 250 rows of 16 bytes, i.e. 128 pixels per row, which equals its
                // table values.
                if (mode == 1) {
                    for (int i = 0; i < 250; i++) {
                        for (int j = 0; j < 16; j++) {
                            byte temp = 0;
                            for (int k = 0; k < 8; k++) {
                                temp = (byte) (temp << 1);
                                // Only the low 8 bits, the blue channel, are tested. A pixel with
                                // blue 200 sets its bit, and one with blue 128 does not. Earlier
                                // pixels end up in higher bits, so pixel k=0 lands in bit 7.
                                if ((pixels_black[k + j*8 + i*128] & 0xFF) > 128) {
                                    temp = (byte) (temp | 1);
                                }
                            }
                            blackPlane[i * 16 + j] = temp;
                            redPlane[i * 16 + j] = 0;
                        }
                    }
                } else {
                    // The row stride is widthByMode/8 bytes, for example 25 bytes for the
                    // 200-pixel rows of mode 0. The red plane is zeroed for single-plane modes.
                    for (int i = 0; i < heightByMode[mode]; i++) {
                        for (int j = 0; j < widthByMode[mode]/8; j++) {
                            byte temp = 0;
                            for (int k = 0; k < 8; k++) {
                                temp = (byte) (temp << 1);
                                if ((pixels_black[k+j*8+i*widthByMode[mode]] & 0xFF) > 128) {
                                    temp = (byte) (temp | 1);
                                }
                            }
                            blackPlane[i*(widthByMode[mode]/8)+j] = temp;
                            redPlane[i*(widthByMode[mode]/8)+j] = 0;
                        }
                    }
                }
            } else if (modeType[mode] == 1) {
                // Within this method only mode 7 reaches this branch, because sendImage sends mode
                // 8 elsewhere.
                for (int i = 0; i < heightByMode[mode]; i++) {
                    for (int j = 0; j < widthByMode[mode] / 8; j++) {
                        byte tempa = 0;
                        byte tempb = 0;
                        for (int k = 0; k < 8; k++) {
                            tempa = (byte) (tempa << 1);
                            tempb = (byte) (tempb << 1);
                            // A black-plane bit is set only for pixels exactly equal to opaque
                            // white; any other colour leaves the bit at 0.
                            if (pixels_black[k+j*8+i* widthByMode[mode]] == Color.WHITE) {
                                tempa = (byte) (tempa | 1);
                            }
                            // The red plane is taken from the dithered image and uses the same
                            // blue-channel threshold above 128.
                            if ((pixels_red[k+j*8+i* widthByMode[mode]] & 0xFF) > 128) {
                                tempb = (byte) (tempb | 1);
                            }
                        }
                        blackPlane[i*(widthByMode[mode]/8)+j] = tempa;
                        redPlane[i*(widthByMode[mode]/8)+j] = tempb;
                    }
                }
            }

            // Command 0x07 opens the first plane transfer. Each data packet is 0xCD 0x08, a
            // payload length of packetSize−3, and then the payload.
            readTemp=nfcA.transceive(new byte[]{(byte) 0xCD, 0x07});
            if(readTemp[0]!=0||readTemp[1]!=0){return false;}
            //sendBWImage
            for (int i = 0; i < packetCount[mode]; i++) {
                byte[] send_command = new byte[packetSize[mode]];
                System.arraycopy(new byte[]{(byte) 0xCD, 0x08, (byte)(packetSize[mode]-3) }, 0, send_command, 0, 3);
                // Mode 6 sends 121 bytes of 0xFF in each packet of this first pass; its blackPlane
                // data goes out in the second pass after 0x09.
                if (mode == 6) {
                    for (int j = 0; j < 121; j++) {
                        send_command[j + 3] = (byte) 0xFF;
                    }
                } else {
                    System.arraycopy(blackPlane, i * (packetSize[mode]-3), send_command, 3, packetSize[mode]-3);
                }
                readTemp=nfcA.transceive(send_command);

                if(readTemp[0]!=0||readTemp[1]!=0){return false;}

                // Modes 6 and 7 report the first pass as 0..49 and the second as 50..100; other
                // modes report 0..99 here.
                if(mode==6||mode==7){
                    progress=i*50/packetCount[mode];
                }else{
                    progress=i*100/packetCount[mode];
                }
                SystemClock.sleep(2);
            }
            //ENDBWImage
            if (mode == 5) {
                // Mode 5 sends one extra packet of 110 (0x6E) bytes of 0xFF after its 528 data
                // packets, and does not check the reply.
                byte[] send_command = new byte[113];
                System.arraycopy(new byte[]{(byte) 0xCD, 0x08, 0x6E}, 0, send_command, 0, 3);

                for (int j = 0; j < 110; j++) {
                    send_command[j + 3] = (byte) 0xFF;
                }
                nfcA.transceive(send_command);
            }

            readTemp=nfcA.transceive(new byte[]{(byte) 0xCD, 0x09});

            if(readTemp[0]!=0||readTemp[1]!=0){return false;}
            //sendRedImage
            if(mode==6){
                // Mode 6 now sends its blackPlane in 48 packets of 121 bytes (0x79), which covers
                // 5808 = 22 × 264 bytes.
                SystemClock.sleep(100);
                for (int i = 0; i < 48; i++) {
                    byte[] send_command = new byte[124];
                    System.arraycopy(new byte[]{(byte) 0xCD, 0x08, 0x79}, 0, send_command, 0, 3);
                    System.arraycopy(blackPlane, i * 121, send_command, 3, 121);
                    progress=51+i*50/48;
                    readTemp=nfcA.transceive(send_command);
                    if(readTemp[0]!=0||readTemp[1]!=0){return false;}
                    SystemClock.sleep(2);
                }

                SystemClock.sleep(100);
            }else if(mode==7){
                // Mode 7 sends redPlane in 74 packets of 64 bytes, which is 4736 = 16 × 296.
                for (int i = 0; i < packetCount[mode]; i++) {
                    byte[] send_command = new byte[packetSize[mode]];
                    System.arraycopy(new byte[]{(byte) 0xCD, 0x08, (byte)(packetSize[mode]-3) }, 0, send_command, 0, 3);
                    System.arraycopy(redPlane, i * (packetSize[mode]-3), send_command, 3, packetSize[mode]-3);
                    readTemp=nfcA.transceive(send_command);

                    if(readTemp[0]!=0||readTemp[1]!=0){return false;}

                    progress=50+i*50/packetCount[mode];
                    SystemClock.sleep(1);
                }
            }
            // Command 0x0A follows the second pass for every mode, including modes that send no
            // second plane.
            SystemClock.sleep(200);
            readTemp=nfcA.transceive(new byte[]{(byte) 0xCD, 0x0A});
            if(readTemp[0]!=0||readTemp[1]!=0){return false;}
            //ENDRedImage
            SystemClock.sleep(200);
            // Polls 0x0B every 25 ms and exits only on the reply 0xFF 0x00. Any other reply keeps
            // the loop running, and only an IOException, such as the 1 s timeout, ends it
            // otherwise.
            do {
                readTemp=nfcA.transceive(new byte[]{(byte) 0xCD, 0x0B});
                if(readTemp[0]==-1&&readTemp[1]==0){
                    break;
                }
                SystemClock.sleep(25);
            }while (true);

            // The final 0x0C command must also return 0x00 0x00 before progress is set to 100.
            readTemp=nfcA.transceive(new byte[]{(byte) 0xCD, 0x0C});
            if(readTemp[0]!=0||readTemp[1]!=0){return false;}
            progress=100;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Scales the bitmap to its own size, then returns the output of BitmapDitherer for it.
     */
    public Bitmap dither(Bitmap bmp) {
        Bitmap tempBmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth(), bmp.getHeight(), false);
        BitmapDitherer bd = new BitmapDitherer(tempBmp);
        return bd.dither();
    }

    /**
     * Used for mode 8 only. This sequence skips the mode command, commands 0x05, 0x06 and 0x0C,
     * and the rotation. IOExceptions propagate to sendImage.
     */
    public boolean sendTwoPlaneFrame(NfcA nfcA,int mode, Bitmap bitmap) throws IOException {
        nfcA.getMaxTransceiveLength();
        byte[] readTemp;
        SystemClock.sleep(500);
        readTemp=nfcA.transceive(new byte[]{(byte) 0xCD, 0x01});


        if(readTemp[0]!=0||readTemp[1]!=0) {
            return false;
        }

        SystemClock.sleep(10);
        readTemp=nfcA.transceive(new byte[]{(byte) 0xCD, 0x02});
        if(readTemp[0]!=0||readTemp[1]!=0) {
            return false;
        }
        SystemClock.sleep(10);


        readTemp=nfcA.transceive(new byte[]{(byte) 0xCD, 0x03});
        if(readTemp[0]!=0||readTemp[1]!=0) {
            return false;
        }
        SystemClock.sleep(200);

        SystemClock.sleep(10);

        readTemp=nfcA.transceive(new byte[]{(byte) 0xCD, 0x04});


        if(readTemp[0]!=0||readTemp[1]!=0) {
            return false;
        }
        SystemClock.sleep(100);

        readTemp=nfcA.transceive(new byte[]{(byte) 0xCD, 0x07});
        if(readTemp[0]!=0||readTemp[1]!=0) {
            return false;
        }
        SystemClock.sleep(100);
        // The black plane comes from the raw bitmap and the red plane from the dithered copy. Both
        // are read with the bitmap's own width as the stride.
        int[] pixels_black=new int[bitmap.getWidth()*bitmap.getHeight()];
        int[] pixels_red=new int[bitmap.getWidth()*bitmap.getHeight()];
        bitmap.getPixels(pixels_black,0,bitmap.getWidth(),0,0,bitmap.getWidth(),bitmap.getHeight());

        Bitmap mybmp=dither(bitmap);
        mybmp.getPixels(pixels_red,0,bitmap.getWidth(),0,0,bitmap.getWidth(),bitmap.getHeight());
        for (int i = 0; i < heightByMode[mode]; i++) {
            for (int j = 0; j < widthByMode[mode] / 8; j++) {
                byte tempa = 0;
                byte tempb = 0;
                for (int k = 0; k < 8; k++) {
                    tempa = (byte) (tempa << 1);
                    tempb = (byte) (tempb << 1);
                    if (pixels_black[k+j*8+i* widthByMode[mode]] == Color.WHITE) {
                        tempa = (byte) (tempa | 1);
                    }
                    // The test is inverted compared with sendFrame: a red bit is set when the
                    // dithered blue channel is below 128.
                    if ((pixels_red[k+j*8+i* widthByMode[mode]] & 0xFF) < 128) {
                        tempb = (byte) (tempb | 1);
                    }
                }
                blackPlane[i*(widthByMode[mode]/8)+j] = tempa;
                redPlane[i*(widthByMode[mode]/8)+j] = tempb;
            }
        }


        // 50 packets of 100 (0x64) bytes give the 5000 bytes of a 200×200 plane.
        for (int i = 0; i < 50; i++) {
            byte[] send_command = new byte[103];
            System.arraycopy(new byte[]{(byte) 0xCD, 0x08, 0x64}, 0, send_command, 0, 3);
            System.arraycopy(blackPlane, i * 100, send_command, 3, 100);
            // This evaluates to i, so progress runs 0..49 here and 50..99 in the red loop.
            progress=i*100/100;
            readTemp=nfcA.transceive(send_command);
            if(readTemp[0]!=0||readTemp[1]!=0) {
                return false;
            }
            SystemClock.sleep(10);
        }

        //END BW
        readTemp=nfcA.transceive(new byte[]{(byte) 0xCD, 0x09});
        if(readTemp[0]!=0||readTemp[1]!=0) {
            return false;
        }
        SystemClock.sleep(30);
        //sendRed
        for (int i = 0; i <50; i++) {
            // Same packet layout as the black loop, but read from redPlane.
            byte[] send_command = new byte[103];
            System.arraycopy(new byte[]{(byte) 0xCD, 0x08, 0x64}, 0, send_command, 0, 3);
            System.arraycopy(redPlane, i * 100, send_command, 3, 100);
            progress=(i+50)*100/100;
            readTemp=nfcA.transceive(send_command);
            if(readTemp[0]!=0||readTemp[1]!=0) {
                return false;
            }
            SystemClock.sleep(10);
        }
        //ENDredImage
        SystemClock.sleep(100);
        readTemp=nfcA.transceive(new byte[]{(byte) 0xCD, 0x0A});
        if(readTemp[0]!=0||readTemp[1]!=0) {
            return false;
        }
        SystemClock.sleep(1000);
        // After a 1 s wait, polls 0x0B every 500 ms until the reply is 0xFF 0x00.
        do {
            readTemp=nfcA.transceive(new byte[]{(byte) 0xCD, 0x0B});
            if(readTemp[0]==-1&&readTemp[1]==0){
                break;
            }
            SystemClock.sleep(500);
        }while (true);

        progress=100;
        return true;
    }

    // -1: I/O error    0, 3: unexpected tag status
    // 1: succeed  2: rejected by the tag
    public int sendDataCommand(byte[] Data) {

        int dataLength = 0;
        byte[] readTemp;


        try {
            // A probe reply of 0xFF 0x00 returns 0. Any reply other than 0xFF 0xEE returns 3. Only
            // 0xFF 0xEE lets the data go out.
            readTemp = tag.transceive(new byte[]{(byte)0xFF,(byte)0xFE,(byte)0xEE});
            if (readTemp[0] == -1 && readTemp[1] == 0) {
                return 0;
            } else if (readTemp[0] != -1 || readTemp[1] != (byte) 238) {
                return 3;
            }

            // Only the bytes before the first zero are sent.
            dataLength=lengthUntilZero(Data);

            byte[] sendData=new byte[4+dataLength];
            // The length byte wraps above 255; a 300-byte run is declared as 44.
            System.arraycopy(new byte[]{(byte)0xFF,(byte)0xFE,0, (byte) dataLength},0,sendData,0,4);
            for(int i=0;i<dataLength;i++){
                sendData[4+i]=Data[i];
            }
            readTemp=tag.transceive(sendData);

            // A reply of 0xFF 0x00 returns 1, and anything else returns 2.
            if(readTemp[0]!=-1||readTemp[1]!=0){return 2;}
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    // -1: I/O error    1: succeed  2: length error or rejected by the tag
    public int sendDualData(byte[] Data1,byte[] Data2) {

        int dataLength = 0;
        int data2Length=0;

        // The packet is 0xFF 0xFE 0x01, len1, data1, len2, data2. With lengths 4 and 5 it is 5 + 9
        // = 14 bytes.
        dataLength=lengthUntilZero(Data1);
        data2Length=lengthUntilZero(Data2);

        byte[] sendData=new byte[5+dataLength+data2Length];

        // Either run being shorter than 4 bytes returns 2 before the tag is contacted.
        if(dataLength<4||data2Length<4){
            return 2;
        }

        System.arraycopy(new byte[]{(byte)0xFF,(byte)0xFE,1, (byte) dataLength},0,sendData,0,4);
        for(int i=0;i<dataLength;i++){
            sendData[4+i]=Data1[i];
        }

        sendData[4+dataLength]=(byte)data2Length;
        for(int i=0;i<data2Length;i++){
            sendData[5+dataLength+i]=Data2[i];
        }

        try {
            byte[] readTemp=tag.transceive(sendData);

            if(readTemp[0]!=(byte)0xFF||readTemp[1]!=0){return 2;}
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    // -1: I/O error    1: succeed  2: length error or rejected by the tag
    // 3: unexpected tag status
    public int sendCommandFour(byte[] Data) {
        int dataLength = 0;

        // A run shorter than 4 bytes before the first zero returns 2 without transmitting.
        dataLength=lengthUntilZero(Data);
        if(dataLength<4){return 2;}

        byte[] sendData=new byte[4+dataLength];

        // Header 0xFF 0xFE 0xFC plus the run length. sendCommandThree is identical apart from
        // 0xFD.
        System.arraycopy(new byte[]{(byte)0xFF,(byte)0xFE,(byte)0xFC, (byte) dataLength},0,sendData,0,4);
        System.arraycopy(Data,0,sendData,4,dataLength);

        try {
            byte[] readTemp = tag.transceive(sendData);
            // A reply of 0xFF 0x00 falls through to return 1, 0xFF 0x01 returns 2, and any other
            // reply returns 3.
            if (readTemp[0] == -1 && readTemp[1] == 0) {
            } else if (readTemp[0] == -1 && readTemp[1] == 1) {
                return 2;
            } else {
                return 3;
            }
        }catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return 1;
    }
    // -1: I/O error    1: succeed  2: length error or rejected by the tag
    // 3: unexpected tag status
    public int sendCommandThree(byte[] Data) {
        int dataLength = 0;

        dataLength=lengthUntilZero(Data);
        if(dataLength<4){return 2;}

        byte[] sendData=new byte[4+dataLength];

        // Same reply handling as sendCommandFour: 0xFF 0x00 gives 1, 0xFF 0x01 gives 2, and
        // anything else gives 3.
        System.arraycopy(new byte[]{(byte)0xFF,(byte)0xFE,(byte)0xFD, (byte) dataLength},0,sendData,0,4);
        System.arraycopy(Data,0,sendData,4,dataLength);

        try {
            byte[] readTemp = tag.transceive(sendData);
            if (readTemp[0] == -1 && readTemp[1] == 0) {
            } else if (readTemp[0] == -1 && readTemp[1] == 1) {
                return 2;
            } else {
                return 3;
            }
        }catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return 1;
    }
    /**
     * Counts the bytes before the first zero, so {5, 7, 0, 9} gives 2. Without a zero it returns
     * the array length, and a null array throws NullPointerException.
     */
    public static int lengthUntilZero(byte[] data) {
        int len = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                return len;
            }
            len++;
        }
        return len;
    }
}
