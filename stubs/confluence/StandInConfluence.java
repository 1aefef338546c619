// Stand-in for Confluence, the host that loads this plug-in, which no registry here serves.
// It finds a macro in atlassian-plugin.xml, creates it as Confluence's Spring does, executes it on a page
// and prints that page: its head links the web resources that the macro required, its body holds the macro's output.
// Arguments: the macro's name, then its parameters as Key=Value; the body is read from standard input.
package confluence;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.util.Option;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;
import com.galvator.confluence.plugins.service.LicenseResolver;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * main points standard output at the error stream, turns the remaining arguments into an ordered
 * parameter map and passes them to render. render reads the descriptor and fills a Spring context
 * with fixed services and the licence resolver. It publishes that context through
 * ContainerManager, then creates and executes the named macro class. The macro's
 * requireWebResource calls are kept by RecordingPageBuilder, and render turns those keys into head
 * links, in the order each was first required.
 */
public class StandInConfluence {

    private static final long PAGE_ID = 65537L;

    public static void main(String[] args) throws Exception {
        // As in Confluence, what a macro prints itself goes to the log, not into the page
        PrintStream page = System.out;
        System.setOut(System.err);
        if (args.length == 0) {
            System.err.println("Usage: <macro name> [Key=Value ...], the body on standard input");
            System.exit(2);
        }
        try {
            page.print(render(args[0], parameters(Arrays.copyOfRange(args, 1, args.length)), System.in));
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    // Key=Value arguments; a Key alone is a ticked boolean, as Confluence passes it
    public static Map<String, String> parameters(String[] arguments) {
        Map<String, String> parameters = new LinkedHashMap<>();
        for (String argument : arguments) {
            String[] parameter = argument.split("=", 2);
            parameters.put(parameter[0], parameter.length > 1 ? parameter[1] : "true");
        }
        return parameters;
    }

    public static String render(String macroName, Map<String, String> parameters, InputStream body) throws Exception {
        Element descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(StandInConfluence.class.getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();
        Element module = findModule(descriptor, "xhtml-macro", "name", macroName);
        if (module == null) {
            throw new IllegalArgumentException("Unknown macro: " + macroName);
        }

        RecordingPageBuilder pageBuilder = new RecordingPageBuilder();
        // UPM's licence store: no licence is ever found here
        PluginLicenseManager licenseStore = () -> Option.option(null);
        AttachmentManager attachmentManager = (content, fileName) -> "/download/attachments/" + content.getId() + "/" + fileName;
        SettingsManager settingsManager = () -> new Settings(System.getProperty("confluence.baseUrl", "http://localhost:8090"));
        String output;
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext()) {
            spring.registerBean(PageBuilderService.class, () -> pageBuilder);
            spring.registerBean(PluginLicenseManager.class, () -> licenseStore);
            spring.registerBean("attachmentManager", AttachmentManager.class, () -> attachmentManager);
            spring.registerBean("settingsManager", SettingsManager.class, () -> settingsManager);
            spring.register(LicenseResolver.class);
            spring.refresh();
            ContainerManager.setContainerContext(spring);

            Macro macro = (Macro) spring.getAutowireCapableBeanFactory().createBean(Class.forName(module.getAttribute("class")));
            String bodyText = macro.getBodyType() == Macro.BodyType.NONE ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
            output = macro.execute(parameters, bodyText, new ConversionContext(new ContentEntityObject(PAGE_ID), "display"));
        }

        StringBuilder head = new StringBuilder();
        for (String key : pageBuilder.required) {
            String[] completeKey = key.split(":", 2);
            // Only keys of the form pluginKey:moduleKey that name this plug-in's own descriptor
            // are found, unlike Confluence, which also serves web resources that other installed
            // plug-ins register.
            Element webResource = completeKey[0].equals(descriptor.getAttribute("key")) && completeKey.length == 2
                    ? findModule(descriptor, "web-resource", "key", completeKey[1]) : null;
            if (webResource == null) {
                throw new IllegalArgumentException("Web resource not registered: " + key);
            }
            NodeList resources = webResource.getElementsByTagName("resource");
            for (int i = 0; i < resources.getLength(); i++) {
                String location = ((Element) resources.item(i)).getAttribute("location");
                // Each resource links straight to its class-path file, one tag per resource, where
                // Confluence serves them through its own download URLs.
                String url = String.valueOf(StandInConfluence.class.getResource("/" + location));
                head.append(location.endsWith(".css")
                        ? "<link rel=\"stylesheet\" href=\"" + url + "\">\n"
                        : "<script src=\"" + url + "\"></script>\n");
            }
        }
        return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n" + head + "</head>\n<body>" + output + "\n</body>\n</html>\n";
    }

    private static Element findModule(Element descriptor, String type, String attribute, String value) {
        NodeList modules = descriptor.getElementsByTagName(type);
        for (int i = 0; i < modules.getLength(); i++) {
            Element module = (Element) modules.item(i);
            if (module.getAttribute(attribute).equals(value)) {
                return module;
            }
        }
        return null;
    }

    // Records the web resources that a macro requires for the page
    private static class RecordingPageBuilder implements PageBuilderService, WebResourceAssembler, RequiredResources {

        private final Set<String> required = new LinkedHashSet<>();

        public WebResourceAssembler assembler() {
            return this;
        }

        public RequiredResources resources() {
            return this;
        }

        public RequiredResources requireWebResource(String moduleCompleteKey) {
            required.add(moduleCompleteKey);
            return this;
        }
    }
}
