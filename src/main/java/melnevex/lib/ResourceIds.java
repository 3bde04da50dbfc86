package melnevex.lib;

/**
 * Resource ids of the lib module, grouped by kind. Each field aliases the field of R with the same name.
 */
public final class ResourceIds {

	private ResourceIds() {
	}

	public static final class ViewIds {
	}

	public static final class LayoutIds {
	}

	public static final class StringIds {
	}

	public static final class StyleIds {
	}

	public static final class DisplayConstants {
	}

	public static final class AnimIds {
	}

	public static final class MenuIds {
	}

	public static final class BoolIds {
	}
}
