package com.quarevik.entity;

/** Placement against one wall: the side it lies on and its half width. */
record WallPlace(double side, double halfWidth) {
}
