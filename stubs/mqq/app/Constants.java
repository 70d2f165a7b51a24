/* Stand-in for the host app's class: keys of the application's properties. */
package mqq.app;

public class Constants {

    public enum PropertiesKey {
        nickName
    }
}
