/*
 * Mutable holder of a push message list, exposed through a public field, setList and list().
 */
package com.fensara.buy.system;

import java.util.List;

public class PushMessages {
    public List<PushMessage> list;

    public void setList(List<PushMessage> list) {
        this.list = list;
    }

    public List<PushMessage> list() {
        return list;
    }
}
