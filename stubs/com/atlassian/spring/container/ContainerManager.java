// Stand-in for Confluence's ContainerManager, which no registry here serves:
// it finds Confluence's components by name in the host's Spring container.
package com.atlassian.spring.container;

import org.springframework.beans.factory.BeanFactory;

public class ContainerManager {

    private static BeanFactory containerContext;

    public static void setContainerContext(BeanFactory context) {
        containerContext = context;
    }

    public static Object getComponent(String key) {
        return containerContext.getBean(key);
    }
}
