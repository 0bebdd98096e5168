package com.quarevik.combat;

/** Marks an entity whose control is authored; see {@link BossControlPolicy} for the effects it rejects. */
public interface AuthoredBossControl {}
