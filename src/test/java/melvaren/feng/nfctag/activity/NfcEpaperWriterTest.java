package melvaren.feng.nfctag.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.IntBinaryOperator;

import standin.StandInEpaperTag;

@RunWith(RobolectricTestRunner.class)
public class NfcEpaperWriterTest {
    StandInEpaperTag standIn=new StandInEpaperTag();
    NfcEpaperWriter writer=new NfcEpaperWriter();

    NfcA connected() {
        NfcA nfcA=NfcA.get(standIn.getTag());
        writer.connect(nfcA);
        return nfcA;
    }

    static Bitmap picture(int width,int height,IntBinaryOperator color) {
        Bitmap bitmap=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
        for (int x=0;x<width;x++) {
            for (int y=0;y<height;y++) {bitmap.setPixel(x,y,color.applyAsInt(x,y));}
        }
        return bitmap;
    }

    // expected(row, byte in the row) gives each byte of the plane
    static void assertPlane(ByteArrayOutputStream plane,int width,int height,IntBinaryOperator expected) {
        // Each plane row holds width/8 bytes, one bit per pixel, so width must be a multiple of 8;
        // for width 128, byte 17 is row 1, byte 1.
        byte[] bytes=new byte[width/8*height];
        for (int i=0;i<bytes.length;i++) {bytes[i]=(byte) expected.applyAsInt(i/(width/8),i%(width/8));}
        assertArrayEquals(bytes,plane.toByteArray());
    }

    @Test
    public void connectSetsTimeoutAndFailsOnceTagIsGone() {
        assertEquals(1,writer.connect(NfcA.get(standIn.getTag())));
        assertEquals(1000,standIn.timeout);
        standIn.takeAway();
        assertEquals(-1,writer.connect(NfcA.get(standIn.getTag())));
    }

    @Test
    public void ditherDarkensRedAlone() {
        // columns 0-9 black, 10-19 white, 20-29 red, 30-39 mid-red
        int[] colors={Color.BLACK,Color.WHITE,Color.RED,Color.rgb(200,100,100)};
        Bitmap dithered=new NfcEpaperWriter().dither(picture(40,10,(x,y)->colors[x/10]));
        int[] dark=new int[4];
        for (int x=0;x<40;x++) {
            for (int y=0;y<10;y++) {
                int c=dithered.getPixel(x,y);
                assertTrue(c==Color.BLACK||c==Color.WHITE);
                if (c==Color.BLACK) {dark[x/10]++;}
            }
        }
        // Each band is 10 by 10, so 100 means every pure-red pixel went dark and black or white
        // gave none; mid-red must come out only partly dark.
        assertEquals(0,dark[0]);
        assertEquals(0,dark[1]);
        assertEquals(100,dark[2]);
        assertTrue(dark[3]>10&&dark[3]<90);
    }

    @Test
    public void sendImageRotatesAndPacksSingleColourPicture() {
        connected();
        // rotated by 270, picture column x becomes panel row 295-x and picture row y panel column y
        assertEquals(1,writer.sendImage(2,picture(296,128,(x,y)->x>=148&&y>=8?Color.WHITE:Color.BLACK)));
        assertEquals(100,writer.getProgress());
        assertEquals(2,standIn.panelType);
        assertPlane(standIn.planes[0],128,296,(row,j)->row<148&&j>0?0xFF:0);
        // Bytes 16 to 59 are pages 4 to 14: page 4 must hold 3, 0, 0xFE, 0 and the rest must stay
        // zero.
        assertArrayEquals(Arrays.copyOf(new byte[]{3,0,(byte) 0xFE},44),Arrays.copyOfRange(standIn.pages,16,60));
    }

    @Test
    public void sendImageFillsBlackAndRedPlanes() {
        connected();
        // mode 7: picture columns 0-99 black, 100-199 white, 200-295 red; panel rows run the other way
        int[] colors={Color.BLACK,Color.WHITE,Color.RED};
        assertEquals(1,writer.sendImage(7,picture(296,128,(x,y)->colors[x/100])));
        assertEquals(7,standIn.panelType);
        // White columns 100-199 become rows 96-195, the only rows set in plane 0, so red is
        // cleared there like black.
        assertPlane(standIn.planes[0],128,296,(row,j)->row>=96&&row<196?0xFF:0);
        // Red columns 200-295 become rows 0-95; in mode 7 the red plane is cleared there and set
        // everywhere else.
        assertPlane(standIn.planes[1],128,296,(row,j)->row<96?0:0xFF);
        // mode 8: columns 0-63 black, 64-135 white, 136-199 red; its red plane is set where red
        assertEquals(1,writer.sendImage(8,picture(200,200,(x,y)->x<64?Color.BLACK:x<136?Color.WHITE:Color.RED)));
        assertEquals(100,writer.getProgress());
        // Mode 8 is not rotated: columns 64-135 are bytes 8 to 16 of each row, since 64/8=8 and
        // 136/8=17.
        assertPlane(standIn.planes[0],200,200,(row,j)->j>=8&&j<17?0xFF:0);
        assertPlane(standIn.planes[1],200,200,(row,j)->j>=17?0xFF:0);
    }

    @Test
    public void sendConfigBlockWritesNothingWhenTagHoldsIt() throws IOException {
        // Puts the values that the earlier config test expects at page 4 bytes 0 and 2, so the
        // block already matches and the write counter stays at 0.
        standIn.pages[16]=3;
        standIn.pages[18]=(byte) 0xFE;
        writer.sendConfigBlock(connected());
        assertEquals(0,standIn.writes);
    }

    @Test
    public void sendImageStopsWhenConfigBlockCannotBeRead() {
        standIn=new StandInEpaperTag() {
            @Override
            public TransceiveResult transceive(int serviceHandle,byte[] data,boolean raw) {
                return data[0]==0x30?new TransceiveResult(TransceiveResult.RESULT_FAILURE,null):super.transceive(serviceHandle,data,raw);
            }
        };
        connected();
        assertEquals(0,writer.sendImage(0,picture(200,200,(x,y)->Color.WHITE)));
        assertEquals(-1,writer.getProgress());
        assertEquals(0,standIn.writes);
        // panelType still -1 shows that the panel-type command never reached the tag.
        assertEquals(-1,standIn.panelType);
    }

    @Test
    public void sendImageFailsOnceTagIsGone() {
        connected();
        standIn.takeAway();
        assertEquals(0,writer.sendImage(0,picture(200,200,(x,y)->Color.WHITE)));
        assertEquals(-1,writer.getProgress());
        // Resets progress so that the -1 checked next comes from the mode 8 call and not from the
        // first call.
        writer.progress=0;
        assertEquals(0,writer.sendImage(8,picture(200,200,(x,y)->Color.WHITE)));
        assertEquals(-1,writer.getProgress());
    }

    @Test
    public void dataFramesCarryDataUpToFirstZero() {
        connected();
        byte[] data={1,2,3,4,5,0,9};
        assertEquals(1,writer.sendDataCommand(data));
        assertEquals(1,writer.sendDualData(data,new byte[]{6,7,8,9}));
        assertEquals(1,writer.sendCommandFour(data));
        assertEquals(1,writer.sendCommandThree(data));
        // The zero at index 5 ends the data, so each frame carries 5 bytes: 0xFF 0xFE, a type
        // (0x00 data, 0x01 dual, 0xFC four, 0xFD three), the length 5, then the data; a dual frame
        // adds its second length and part.
        assertArrayEquals(new byte[]{-1,-2,0,5,1,2,3,4,5},standIn.frames.get(0));
        assertArrayEquals(new byte[]{-1,-2,1,5,1,2,3,4,5,4,6,7,8,9},standIn.frames.get(1));
        assertArrayEquals(new byte[]{-1,-2,-4,5,1,2,3,4,5},standIn.frames.get(2));
        assertArrayEquals(new byte[]{-1,-2,-3,5,1,2,3,4,5},standIn.frames.get(3));
    }

    @Test
    public void dataFramesRefuseShortDataAndRefreshingPanel() throws IOException {
        NfcA nfcA=connected();
        byte[] shortData={1,2,3,0,5};
        // Only three bytes come before the zero, and these three calls give 2 and send no frame.
        assertEquals(2,writer.sendDualData(shortData,new byte[]{6,7,8,9}));
        assertEquals(2,writer.sendCommandFour(shortData));
        assertEquals(2,writer.sendCommandThree(shortData));
        nfcA.transceive(new byte[]{(byte) 0xCD,0x0A});
        assertEquals(3,writer.sendDataCommand(new byte[]{1,2,3,4}));
        assertTrue(standIn.frames.isEmpty());
    }
}
