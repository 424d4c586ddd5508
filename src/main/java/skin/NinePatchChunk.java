package skin;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the serialized nine-patch chunk of a skin bitmap (Bitmap.getNinePatchChunk()): four count
 * bytes, two skipped offsets, then the left, right, top and bottom paddings.
 */
public class NinePatchChunk {
	public final Rect mPaddings = new Rect();

	public static NinePatchChunk deserialize(byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
		buffer.position(12);
		NinePatchChunk chunk = new NinePatchChunk();
		chunk.mPaddings.left = buffer.getInt();
		chunk.mPaddings.right = buffer.getInt();
		chunk.mPaddings.top = buffer.getInt();
		chunk.mPaddings.bottom = buffer.getInt();
		return chunk;
	}
}
