package permissions

/**
 * The type a pending permission request's answer is kept under (see ResultSuccessFunction).
 */
interface FunctionDelegateType
