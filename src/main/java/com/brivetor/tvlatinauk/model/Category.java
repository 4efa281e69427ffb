/*
 * Holds a category's id and name, which ArchiveDataLoader.getCategories fills from the category_id
 * and category_name columns of the categories table.
 */
package com.brivetor.tvlatinauk.model;

/**
 * A category of live channels or movies.
 */
public class Category {
    private String categoryId;
    private String categoryName;

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }
}
