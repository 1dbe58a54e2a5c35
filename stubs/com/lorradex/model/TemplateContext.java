// Stand-in for the ad template host's types (com.lorradex, not served by any registry): what the
// host passes along with a template request.
package com.lorradex.model;

public class TemplateContext {
}
