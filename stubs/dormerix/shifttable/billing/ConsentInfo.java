// Stand-in for the app's store billing helper (dormerix.shifttable.billing, in the manner of the Play
// billing sample's IabResult): the outcome of a billing call, 0 = success.
package dormerix.shifttable.billing;

public class ConsentInfo {
    private final int response;

    ConsentInfo(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
