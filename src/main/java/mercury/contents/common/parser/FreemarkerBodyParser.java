/*
 * Renders each part body as a FreeMarker template, using one configuration shared by all
 * instances. The template is compiled lazily from the current contents on first use and cached.
 * Both setContents overloads drop the cache, so the next convert recompiles. Template errors are
 * rethrown to the caller instead of being written into the output, and FreeMarker does not log
 * them.
 */
package mercury.contents.common.parser;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import freemarker.ext.beans.BeansWrapperBuilder;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;
import freemarker.template.TemplateHashModel;
import freemarker20.ext.beans.StaticModels;

/**
 * 본문을 FreeMarker 템플릿으로 보고 수신자마다 렌더링한다. 모델은 기본 매핑(info2) 위에 수신자 정보(info1)를
 * 얹은 것이며, 없는 값은 빈 문자열이 된다(classic compatible). "statics" 는 FreeMarker 의 static 모델이다.
 */
public class FreemarkerBodyParser extends SimpleBodyParser {

	private static final Configuration CONFIG = new Configuration(Configuration.VERSION_2_3_34);
	private static final TemplateHashModel STATICS = new BeansWrapperBuilder(Configuration.VERSION_2_3_34).build().getStaticModels();

	static {
		CONFIG.setClassicCompatible(true);
		CONFIG.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
		CONFIG.setLogTemplateExceptions(false);
	}

	private Template TEMPLATE = null;

	public FreemarkerBodyParser() {
		super();
	}

	@Override
	public synchronized void setContents(String src) throws Exception {
		super.setContents(src);
		// Cleared after the contents change, so a template built from old contents is never
		// reused.
		TEMPLATE = null;
	}

	@Override
	public synchronized void setContents(String original, String contents, String name) throws Exception {
		super.setContents(original, contents, name);
		TEMPLATE = null;
	}

	@Override
	public String convert(Object info1, Object info2) throws Exception {
		// The mapping is copied first and recipient values second, so a recipient key overrides a
		// default key of the same name.
		Map model = new HashMap();
		if (info2 instanceof Map) model.putAll((Map) info2);
		if (info1 instanceof Map) model.putAll((Map) info1);
		if (model.get("statics") instanceof StaticModels) model.put("statics", STATICS);

		// Pre-sized from the template length plus 256 characters of room.
		StringWriter out = new StringWriter(contents == null ? 16 : contents.length() + 256);
		getTemplate().process(model, out);
		return out.toString();
	}

	/**
	 * Synchronized together with setContents, so compiling and invalidating the template cannot
	 * interleave.
	 */
	private synchronized Template getTemplate() throws Exception {
		if (TEMPLATE == null)
			TEMPLATE = new Template(getName(), new StringReader(contents == null ? "" : contents), CONFIG);
		return TEMPLATE;
	}
}
