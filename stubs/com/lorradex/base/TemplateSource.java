// Stand-in for the ad template host's types (com.lorradex, not served by any registry): a source
// the host asks for layout templates.
package com.lorradex.base;

import com.lorradex.model.TemplateContext;

public abstract class TemplateSource {
    public abstract String getTemplate(TemplateContext context, int i, int templateType);
}
