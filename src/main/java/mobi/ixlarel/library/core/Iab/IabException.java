package mobi.ixlarel.library.core.Iab;

/**
 * Thrown by the synchronous billing calls; carries the failed result.
 */
public class IabException extends Exception {
    private IabResult _result;

    public IabException(IabResult result) {
        super(result.getMessage());
        _result = result;
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabResult getResult() {
        return _result;
    }
}
