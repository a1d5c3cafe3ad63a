// The game's texts.
public final class Lang {
	static String get(final int id, final int language) {
		return "";
	}
}
