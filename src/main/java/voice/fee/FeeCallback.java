package voice.fee;


public interface FeeCallback {
}
