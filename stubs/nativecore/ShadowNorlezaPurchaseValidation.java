// Stand-in for the native core libTgomaManagers (see NativeCore): NorlezaPurchaseValidation's
// native methods.
package nativecore;

import com.norbedor.purchaseValidation.NorlezaPurchaseValidation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Both methods only record the call; no receipt is checked.
 */
@Implements(NorlezaPurchaseValidation.class)
public class ShadowNorlezaPurchaseValidation {
    @Implementation
    protected void initialiseCPP() {
        NativeCore.record("NorlezaPurchaseValidation.initialiseCPP");
    }

    @Implementation
    protected void processReceipt(String receipt, String signature) {
        NativeCore.record("NorlezaPurchaseValidation.processReceipt", receipt, signature);
    }
}
