// Stand-in for the app's store billing helper (dormerix.shifttable.billing, in the manner of the Play
// billing sample's IabResult): the outcome of a billing call, 0 = success.
package dormerix.shifttable.billing;

public class ConsentInfo {
    private final int response;
    private final String message;

    ConsentInfo(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return message;
    }
}
