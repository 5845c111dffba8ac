// Stand-in for the Expo modules runtime's Promise: an async function settles its JS promise here.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
}
