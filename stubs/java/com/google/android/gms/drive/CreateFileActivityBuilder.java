// Stand-in for play-services-drive CreateFileActivityBuilder: there is no Drive screen to open.
package com.google.android.gms.drive;

import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public class CreateFileActivityBuilder {

    private MetadataChangeSet metadata;
    private DriveContents contents;

    public CreateFileActivityBuilder setInitialMetadata(MetadataChangeSet metadataChangeSet) {
        metadata = metadataChangeSet;
        return this;
    }

    public CreateFileActivityBuilder setInitialDriveContents(DriveContents driveContents) {
        contents = driveContents;
        return this;
    }

    /** Drive never connects here, so this fails as it does for a client that is not connected. */
    public IntentSender build(GoogleApiClient apiClient) {
        throw new IllegalStateException("Client must be connected");
    }
}
