// Stand-in for the Wireless Messaging API's TextMessage (JSR 120): only the members the game calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String text);
}
