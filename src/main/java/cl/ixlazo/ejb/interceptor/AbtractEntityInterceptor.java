/*
 * Wraps each intercepted call in a fresh ServiceContext bound to the subclass's EntityManager.
 * After the call it flushes, runs postProcess and ends the context, then restores the previous
 * context even on failure.
 */
package cl.ixlazo.ejb.interceptor;

import cl.ixlazo.ejb.dao.jpa.ServiceContext;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.persistence.EntityManager;

public abstract class AbtractEntityInterceptor {

    protected abstract EntityManager getEM();

    @AroundInvoke
    public Object intercept(InvocationContext context) throws Exception {
        EntityManager em = getEM();

        ServiceContext current = newServiceContext();
        // Subclass overrides of newServiceContext must not return null.
        if (current == null) throw new NullPointerException("new ServiceContext is null");
        ServiceContext prev = ServiceContext.begin(current);
        current.setEM(em);

        try {
            Object result = context.proceed();

            // Flushing here makes update callbacks fired by the flush run while this context is
            // still current.
            em.flush();

            postProcess();

            // end is reached only on success. On an exception only the restore in finally runs.
            ServiceContext.end();
            return result;
        } finally {
            ServiceContext.replace(prev);
        }
    }

    protected ServiceContext newServiceContext() {
        return new ServiceContext();
    }

    protected void postProcess() {}
}
