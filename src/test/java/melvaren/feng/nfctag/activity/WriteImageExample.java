package melvaren.feng.nfctag.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.Tag;
import android.nfc.tech.NfcA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import standin.StandInEpaperTag;

// What an app does when a tag is tapped, on the stand-in tag; Robolectric stands in for the phone:
// mvn -q test -Dtest=WriteImageExample -Dmode=8 -Dimage=picture.png -Dout=shown
@RunWith(RobolectricTestRunner.class)
public class WriteImageExample {

    @Test
    public void writeImage() throws IOException {
        // The mode also picks the plane size from widthByMode and heightByMode, and is 8 unless
        // set.
        int mode=Integer.parseInt(System.getProperty("mode","8"));
        File out=new File(System.getProperty("out","shown"));
        StandInEpaperTag standIn=new StandInEpaperTag();
        Tag tag=standIn.getTag();

        NfcA nfcA=NfcA.get(tag);
        NfcEpaperWriter writer=new NfcEpaperWriter();
        System.out.println("connect: "+writer.connect(nfcA));
        Bitmap bitmap=BitmapFactory.decodeFile(System.getProperty("image","picture.png"));
        System.out.println("sendImage: "+writer.sendImage(mode,bitmap));
        System.out.println("progress: "+writer.getProgress());

        // each plane as a PBM image, a set bit drawn white
        int width=writer.widthByMode[mode];
        int height=writer.heightByMode[mode];
        out.mkdirs();
        for (int p=0;p<2;p++) {
            byte[] plane=standIn.planes[p].toByteArray();
            System.out.println("plane "+p+": "+plane.length+" bytes");
            if (plane.length==0) {continue;}
            // Pads with zeros or cuts to exactly width*height/8 bytes, so the body matches the
            // header's size.
            byte[] bits=Arrays.copyOf(plane,width*height/8);
            // In P4 a set bit is drawn black, so the bits are inverted to show set plane bits as
            // white.
            for (int i=0;i<bits.length;i++) {bits[i]=(byte) ~bits[i];}
            File file=new File(out,"plane"+p+".pbm");
            try (FileOutputStream stream=new FileOutputStream(file)) {
                // Binary PBM header; its rows pack 8 pixels per byte, as the planes do.
                stream.write(("P4\n"+width+" "+height+"\n").getBytes());
                stream.write(bits);
            }
            System.out.println("wrote "+file);
        }
    }
}
