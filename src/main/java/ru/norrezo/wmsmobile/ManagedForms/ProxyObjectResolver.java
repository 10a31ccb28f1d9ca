/*
 * Turns Bcl.NetObjectProxy references into Operation and OperationForm instances. Each newly
 * created object is kept in a map by key, so a later proxy carrying an existing key returns that
 * same instance. This lets objects in one message refer to each other, including in cycles. Each
 * no-argument fromSmp overload starts with a fresh, empty resolver.
 */
package ru.norrezo.wmsmobile.ManagedForms;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.HashMap;
import java.util.Map;

import ru.norrezo.wmsmobile.communication.Bcl;
import ru.norrezo.wmsmobile.communication.Smp;

public class ProxyObjectResolver {
    public Map<Long, Object> _objects = new HashMap<>();

    private Object getObject(long key) {
        return _objects.get(key);
    }

    private void addObject(long key, Object value) {
        _objects.put(key, value);
    }

    /**
     * The object is registered before its payload is parsed, so nested references back to it
     * resolve. On a parse failure the exception is recorded and null is returned, but the object
     * stays in the map and later existing-key references get it partly filled. An unknown existing
     * key yields null, a key holding the other type throws ClassCastException, and a proxy with
     * neither key yields null.
     */
    public Operation ResolveOperation(Bcl.NetObjectProxy objectProxy) {
        if (objectProxy.hasNewObjectKey()) {
            Operation obj = new Operation();
            addObject(objectProxy.getNewObjectKey(), obj);
            byte[] payload = objectProxy.getPayload().toByteArray();
            try {
                obj.fromSmp(this, Smp.Operation.parseFrom(payload));
            } catch (InvalidProtocolBufferException e) {
                obj.setResolveExeption(e);
                return null;
            }
            return obj;
        } else if (objectProxy.hasExistingObjectKey()) {
            return (Operation) getObject(objectProxy.getExistingObjectKey());
        } else {
            return null;
        }
    }

    public OperationForm ResolveOperationForm(Bcl.NetObjectProxy objectProxy) {
        if (objectProxy.hasNewObjectKey()) {
            OperationForm obj = new OperationForm();
            addObject(objectProxy.getNewObjectKey(), obj);
            byte[] payload = objectProxy.getPayload().toByteArray();
            try {
                obj.fromSmp(this, Smp.OperationForm.parseFrom(payload));
            } catch (InvalidProtocolBufferException e) {
                obj.setResolveExeption(e);
                return null;
            }
            return obj;
        } else if (objectProxy.hasExistingObjectKey()) {
            return (OperationForm) getObject(objectProxy.getExistingObjectKey());
        } else {
            return null;
        }
    }
}
