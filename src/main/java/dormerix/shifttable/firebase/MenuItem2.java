package dormerix.shifttable.firebase;

public class MenuItem2 {
    int iconRes, state;
    String title, subtitle, detail;

    MenuItem2(int id1, String str1, String str2, String str3, int id2) {
        this.iconRes = id1;
        this.title = str1;
        this.subtitle = str2;
        this.detail = str3;
        this.state = id2;
    }

}
