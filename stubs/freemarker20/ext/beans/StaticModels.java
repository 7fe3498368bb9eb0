// Stand-in for freemarker20.ext.beans.StaticModels of the patched FreeMarker the product shipped (outside code, not in the tree).
// The member hash carries StaticModels.INSTANCE as "statics"; FreemarkerBodyParser hands FreeMarker the static
// models of org.freemarker:freemarker (BeansWrapper.getStaticModels()) in its place, so statics["java.lang.Math"].max(..) works.
package freemarker20.ext.beans;

public final class StaticModels {

	public static final StaticModels INSTANCE = new StaticModels();

	private StaticModels() {
	}
}
