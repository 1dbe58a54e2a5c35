import app.math.MathConstants;
import com.lorradex.adtemplate.AdTemplates;
import com.lorradex.model.TemplateContext;

/**
 * The two library pieces: the built-in ad layout templates and the math constants.
 * Run after `mvn -q compile`: java -cp target/classes examples/LibraryExample.java
 */
public class LibraryExample {
    public static void main(String[] args) {
        AdTemplates templates = new AdTemplates();
        // Only the last number, the template type, picks the layout.
        for (int type : new int[]{2, 4, 15, 99}) {
            String template = templates.getTemplate(new TemplateContext(), 0, type);
            String firstNode = template.substring(template.indexOf("main_template"), template.indexOf("main_template") + 60)
                    .replace("\n", " ");
            System.out.println("type " + type + ": " + template.length() + " chars, " + firstNode + "...");
        }
        System.out.println("PI = " + MathConstants.PI + " (same as Math.PI: " + (MathConstants.PI == Math.PI) + ")");
        System.out.println("E  = " + MathConstants.E + " (same as Math.E: " + (MathConstants.E == Math.E) + ")");
    }
}
