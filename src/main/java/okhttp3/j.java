/*
 * Declares j, an interface whose one method, route(), returns an aa.
 */
package okhttp3;

public interface j {
    aa route();
}
