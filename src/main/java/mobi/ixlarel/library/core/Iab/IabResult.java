package mobi.ixlarel.library.core.Iab;

/**
 * The outcome of a billing operation: a store response code (0 is success) or one of
 * IabHelper's own negative codes, with a message.
 */
public class IabResult {
    private int _response;
    private String _message;

    public IabResult(int response, String message) {
        _response = response;
        _message = message + " (response: " + response + ")";
    }

    public int getResponse() {
        return _response;
    }

    public String getMessage() {
        return _message;
    }

    public boolean isSuccess() {
        return _response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + _message;
    }
}
