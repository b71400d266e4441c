/*
 * Callback that receives each delivered Message with its Subscriber.
 */
package app.messaging;

public interface MessageListener {
    void onMessage(Message message, Subscriber subscriber);
}
