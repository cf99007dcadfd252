package loader;

public class ClassResolver {
	// Returns the named class, or throws ClassNotFoundException when it cannot be loaded.
	public static Class resolve(String name) throws ClassNotFoundException {
		return Class.forName(name);
	}
}
