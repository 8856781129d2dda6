// Part of the stand-in for Android's NFC service: Robolectric's own shadow of
// BasicTagTechnology.connect() never reaches the service; this one runs Android's own connect().
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;

@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowConnectingTagTechnology {
    @RealObject Object realObject;

    @Implementation
    protected void connect() throws IOException {
        reflector(TagTechnologyReflector.class,realObject).connect();
    }

    @ForType(className = "android.nfc.tech.BasicTagTechnology")
    interface TagTechnologyReflector {
        @Direct
        void connect() throws IOException;
    }
}
