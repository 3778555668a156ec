package app.base

import app.core.Component

/**
 * Abstract, so it can only be subclassed, never instantiated directly.
 */
abstract class BaseComponent : Component()
