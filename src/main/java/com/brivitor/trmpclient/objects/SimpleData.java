package com.brivitor.trmpclient.objects;

/** Пара ключ - значение (жанр, статус, день новостей); в списках показывается title */
public class SimpleData {
    public String id;
    public String title;

    public SimpleData(String id, String title) {
        this.id = id;
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }
}
