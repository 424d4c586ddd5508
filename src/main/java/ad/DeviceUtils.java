package ad;

public class DeviceUtils {
}
