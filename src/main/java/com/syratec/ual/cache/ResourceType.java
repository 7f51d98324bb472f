/*
 * Kinds of cached resource, each tied to a text description. getResourceType finds one by exact,
 * case-sensitive description and returns null when none matches.
 */
package com.syratec.ual.cache;

public enum ResourceType {

    APP("app"),
    HOOK("hook"),
    NTLIB("nativelib"),
    EXT("extension"),
    UAL("ual"),
    SECURITY_PROPS("securityproperties");
    private final String description;

    private ResourceType(String description) {
        this.description = description;
    }

    public static ResourceType getResourceType(String description) {
        for (ResourceType resourceType : values()) {
            if (resourceType.description.equals(description)) {
                return resourceType;
            }
        }
        return null;
    }

    public String getDescription() {
        return description;
    }
}
