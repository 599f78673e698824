// Stand-in for play-services-drive DriveContents.
package com.google.android.gms.drive;

import java.io.OutputStream;

public interface DriveContents {

    OutputStream getOutputStream();
}
