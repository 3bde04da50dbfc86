package melnevex.libv3;

/**
 * Resource ids of the libv3 module, grouped by kind. Each field aliases the field of R with the same name.
 */
public final class ResourceIds {

	private ResourceIds() {
	}

	public static final class IdRes {
	}

	public static final class LayoutRes {
	}

	public static final class StringRes {
	}

	public static final class Drawables {
	}

	public static final class DimenRes {
	}

	public static final class ColorRes {
	}

	public static final class IntegerRes {
	}

	public static final class Styles {
	}

	public static final class Styleables {
	}

	public static final class AnimRes {
	}

	public static final class BoolRes {
	}

	public static final class RawRes {
	}
}
