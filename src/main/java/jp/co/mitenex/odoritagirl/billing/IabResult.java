package jp.co.mitenex.odoritagirl.billing;

/**
 * The outcome of a billing operation: a response code of the billing service (0 is success,
 * 1 user canceled, 3 billing unavailable, 4 item unavailable, 5 developer error, 6 error,
 * 7 item already owned, 8 item not owned) or one of IabHelper's own negative codes.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mResponse + " " + mMessage;
    }
}
