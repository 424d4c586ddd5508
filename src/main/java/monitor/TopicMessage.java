/*
 * Pairs a topic id with a string payload; toString returns only the payload.
 */
package monitor;

public class TopicMessage {

    public int topicId;
    public String data;

    public TopicMessage(int topicId, String data) {
        this.topicId = topicId;
        this.data = data;
    }

    @Override
    public String toString() {
        return data;
    }
}
