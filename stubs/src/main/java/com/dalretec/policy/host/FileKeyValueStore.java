/* Stand-in for the gateway and its console (the host cannot be had here): the key-value store, kept in a directory,
 * and its change-event listener. */
package com.dalretec.policy.host;

import com.dalretec.policy.assertion.ext.store.KeyValueStore;
import com.dalretec.policy.assertion.ext.store.KeyValueStoreChangeEventListener;
import com.dalretec.policy.assertion.ext.store.KeyValueStoreException;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

public class FileKeyValueStore implements KeyValueStore, KeyValueStoreChangeEventListener {
    private final Path directory;
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();

    public FileKeyValueStore(Path directory) {
        this.directory = directory;
    }

    @Override
    public synchronized byte[] get(String key) {
        try {
            Path file = file(key);
            return Files.exists(file) ? Files.readAllBytes(file) : null;
        } catch (IOException e) {
            throw new KeyValueStoreException("cannot read " + key, e);
        }
    }

    @Override
    public boolean contains(String key) {
        return Files.exists(file(key));
    }

    @Override
    public synchronized Map<String, byte[]> findAllWithKeyPrefix(String keyPrefix) {
        Map<String, byte[]> found = new TreeMap<>();
        if (!Files.isDirectory(directory)) return found;
        try (Stream<Path> files = Files.list(directory)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String key = URLDecoder.decode(file.getFileName().toString(), StandardCharsets.UTF_8);
                if (key.startsWith(keyPrefix)) found.put(key, Files.readAllBytes(file));
            }
            return found;
        } catch (IOException e) {
            throw new KeyValueStoreException("cannot list " + directory, e);
        }
    }

    @Override
    public void saveOrUpdate(String key, byte[] value) {
        Operation operation = contains(key) ? Operation.UPDATE : Operation.CREATE;
        synchronized (this) {
            try {
                Files.createDirectories(directory);
                Files.write(file(key), value);
            } catch (IOException e) {
                throw new KeyValueStoreException("cannot write " + key, e);
            }
        }
        fire(operation, key);
    }

    @Override
    public void delete(String key) {
        try {
            if (Files.deleteIfExists(file(key))) fire(Operation.DELETE, key);
        } catch (IOException e) {
            throw new KeyValueStoreException("cannot delete " + key, e);
        }
    }

    @Override
    public <T> T getListener(Class<T> listenerClass) {
        return listenerClass.isInstance(this) ? listenerClass.cast(this) : null;
    }

    @Override
    public void add(Callback callback) {
        callbacks.add(callback);
    }

    @Override
    public void remove(Callback callback) {
        callbacks.remove(callback);
    }

    private void fire(Operation operation, String key) {
        Event event = new Event() {
            public Operation getOperation() {
                return operation;
            }

            public String getKey() {
                return key;
            }
        };
        for (Callback callback : callbacks) {
            if (key.startsWith(callback.getKeyPrefix())) callback.onEvent(List.of(event));
        }
    }

    private Path file(String key) {
        return directory.resolve(URLEncoder.encode(key, StandardCharsets.UTF_8));
    }
}
