/*
 * A binder element for a signature. It resolves the signee as a cached Submission from a stored
 * id, checks the SVG signature once through SignatureVerifier and remembers the answer, and keeps
 * a local signed flag apart from the stored is_signed value.
 */
package app.model2;

import android.text.TextUtils;

import java.util.List;
import java.util.Objects;

import signature.SignatureResult;
import verifier.SignatureVerifier;

public class SignatureElement extends BinderElement {
    private Submission signer;
    private boolean signatureValid = false;
    private boolean signatureChecked = false;
    private boolean signed;

    public Submission getSigner() {
        String resourceStr = super.getString("element_signature_signee");
        if (!TextUtils.isEmpty(resourceStr)) {
            // Replaced only when the stored signee id changes; an empty id clears it to null.
            if (signer == null || !Objects.equals(signer.getId(), resourceStr)) {
                signer = new Submission();
                signer.setId(resourceStr);
                signer.setContext(context);
            }
        } else {
            signer = null;
        }
        return signer;
    }

    public boolean isSigned() {
        return signed;
    }

    public boolean isSignatureValid() {
        if (signatureChecked) {
            return signatureValid;
        }
        // Marked checked before verifying, so a thrown exception or an empty result list leaves
        // the cached answer false for all later calls.
        signatureChecked = true;
        try {
            List<SignatureResult> results = SignatureVerifier.verify(getSvgTag()).getResults();
            if (results != null && !results.isEmpty()) {
                // Only the first result decides validity.
                signatureValid = !results.get(0).isInvalid();
            }
        } catch (Exception e) {
            return false;
        }
        return signatureValid;
    }

    public boolean isSignedFromServer() {
        return super.getBoolean("is_signed");
    }

    /** Signed locally and waiting to be sent. */
    public boolean isPending() {
        return super.getBoolean("is_pending");
    }

    /** The signee may leave the element empty. */
    public boolean isOptional() {
        return super.getBoolean("is_optional");
    }

    public void setSigned(boolean p_Signed) {
        this.signed = p_Signed;
    }
}
