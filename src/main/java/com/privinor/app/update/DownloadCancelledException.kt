/*
 * IOException with a fixed message; any IOException handler also catches this cancellation.
 */
package com.privinor.app.update

import java.io.IOException

class DownloadCancelledException :
    IOException("download cancelled")
