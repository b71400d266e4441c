package os;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler bound to the given looper: what it is posted runs on that looper's thread.
 */
public class LooperHandler extends Handler {

    public LooperHandler(Looper looper) {
        super(looper);
    }
}
