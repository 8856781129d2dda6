package melvaren.feng.nfctag.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.nfc.tech.NfcA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInEpaperTag;

@RunWith(RobolectricTestRunner.class)
public class NfcEpaperWriterTest {
    StandInEpaperTag standIn=new StandInEpaperTag();
    NfcEpaperWriter writer=new NfcEpaperWriter();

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
        Bitmap bitmap=Bitmap.createBitmap(40,10,Bitmap.Config.ARGB_8888);
        for (int x=0;x<40;x++) {
            for (int y=0;y<10;y++) {bitmap.setPixel(x,y,colors[x/10]);}
        }
        Bitmap dithered=writer.dither(bitmap);
        int[] dark=new int[4];
        for (int x=0;x<40;x++) {
            for (int y=0;y<10;y++) {
                int c=dithered.getPixel(x,y);
                assertTrue(c==Color.BLACK||c==Color.WHITE);
                if (c==Color.BLACK) {dark[x/10]++;}
            }
        }
        assertEquals(0,dark[0]);
        assertEquals(0,dark[1]);
        assertEquals(100,dark[2]);
        assertTrue(dark[3]>10&&dark[3]<90);
    }
}
