package io.valrinia.core

/** User-facing login failure carrying its [LoginProblem]. */
class LoginFailure(val problem: LoginProblem) : Exception(problem.description)
