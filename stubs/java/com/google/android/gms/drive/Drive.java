// Stand-in for play-services-drive Drive (the Drive Android API, no longer served): connecting fails with API_UNAVAILABLE.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Drive.API",
            new UnavailableDriveClient.Builder(), new Api.ClientKey<UnavailableDriveClient>());

    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

    public static final DriveApi DriveApi = new UnavailableDriveApi();

    private Drive() {
    }
}
