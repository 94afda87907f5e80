package com.dalmeto.jmsadapter.mdb;

import com.dalmeto.host.EmbeddedServer;

import javax.ejb.embeddable.EJBContainer;

import org.junit.Test;

/**
 * The bean's life in its host, in a container of its own: the connections
 * that its instances take in ejbCreate come from a pool of 20.
 */
public class MDBRequestReceiverBeanRemoveTest {

    @Test
    public void removedBeansGiveTheirResponseQueueConnectionBack() {
        EJBContainer container = EmbeddedServer.start(0);
        try {
            // 25 is more than the pool of 20, so the loop only completes if each ejbRemove gives
            // its connection back.
            for (int i = 0; i < 25; i++) {
                MDBRequestReceiverBean bean = new MDBRequestReceiverBean();
                bean.ejbCreate();
                bean.ejbRemove();
            }
        } finally {
            container.close();
        }
    }
}
