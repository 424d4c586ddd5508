package voice.fee;


public class FeeResultDispatcher {
}
