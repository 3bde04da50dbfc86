/* Stand-in for the Universal Tween Engine's callback (aurelienribon.tweenengine; see BaseTween). */
package aurelienribon.tweenengine;

public interface TweenCallback {
	int BEGIN = 0x01;
	int START = 0x02;
	int END = 0x04;
	int COMPLETE = 0x08;
	int ANY = 0xFF;

	void onEvent(int type, BaseTween<?> source);
}
