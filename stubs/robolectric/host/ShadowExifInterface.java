/*
 * Stand-in for the Robolectric host's missing Os.dup (it answers null): Android's
 * ExifInterface(FileDescriptor) dups the descriptor it is given, then reads the copy. Here the
 * descriptor is read as a stream by the real ExifInterface's stream constructor instead (the
 * one that reads a whole image, which the public stream constructors hand on to). Registered in
 * src/test/resources/robolectric.properties.
 */
package host;

import android.media.ExifInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;

@Implements(ExifInterface.class)
public class ShadowExifInterface {

    @RealObject
    private ExifInterface realExifInterface;

    @Implementation
    protected void __constructor__(FileDescriptor fileDescriptor) {
        // the stream stays open: closing it would close the caller's descriptor
        Shadow.invokeConstructor(ExifInterface.class, realExifInterface,
                ClassParameter.from(InputStream.class, new FileInputStream(fileDescriptor)),
                ClassParameter.from(boolean.class, false /* not Exif data alone: a whole image */));
    }
}
