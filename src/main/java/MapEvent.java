/**
 * An event posted to the EventBus: its code, the sprite that posted it
 * (or null) and up to four integer arguments.
 */
public final class MapEvent {
	int code;
	Sprite src;
	int a;
	int b;
	int c;
	int d;
	boolean flag;

	MapEvent(int code, Sprite src, int a, int b, int c, int d, boolean flag) {
		this.code = code;
		this.src = src;
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
		this.flag = flag;
	}
}
