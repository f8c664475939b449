/*
 * Builds a NumeratorClient by handing the config and both providers straight to DefaultClient;
 * Java callers see it under NumeratorClientKt.
 */
@file:JvmName("NumeratorClientKt")

package io.numerator

import io.numerator.context.ContextProvider

public fun NumeratorClient(
    clientConfig: NumeratorConfig,
    contextProvider: ContextProvider,
    propertiesProvider: ContextProvider?,
): NumeratorClient = DefaultClient(clientConfig, contextProvider, propertiesProvider)
