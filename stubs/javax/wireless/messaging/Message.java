// Stand-in for the Wireless Messaging API's Message (JSR 120), which no registry serves:
// only the members the game calls.
package javax.wireless.messaging;

public interface Message {
    String getAddress();

    void setAddress(String address);
}
