package com.brivetor.tvlatinauk.model;

/**
 * A category of live channels or movies.
 */
public class Category {
}
