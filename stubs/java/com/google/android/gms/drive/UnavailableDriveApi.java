// Part of the play-services-drive stand-in: every call answers with a failed status.
package com.google.android.gms.drive;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

class UnavailableDriveApi implements DriveApi {

    @Override
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient apiClient) {
        // Fails at once with API_UNAVAILABLE and null contents, where the real Drive API creates
        // new contents asynchronously.
        return PendingResults.immediateFailedResult((DriveContentsResult) new FailedContentsResult(),
                apiClient);
    }

    @Override
    public CreateFileActivityBuilder newCreateFileActivityBuilder() {
        return new CreateFileActivityBuilder();
    }

    private static class FailedContentsResult implements DriveContentsResult {

        @Override
        public Status getStatus() {
            return new Status(ConnectionResult.API_UNAVAILABLE);
        }

        @Override
        public DriveContents getDriveContents() {
            return null;
        }
    }
}
